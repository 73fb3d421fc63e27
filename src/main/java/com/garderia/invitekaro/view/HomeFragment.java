/*
 * Shows the home screen and forwards each tap on its fifteen tappable views to the host activity
 * as the view's id. One shared listener does the forwarding, so the host tells the tiles apart by
 * id; taps are ignored when the activity is not a HomeListener or the fragment is detached and
 * getActivity returns null.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garderia.invitekaro.R;

public class HomeFragment extends Fragment {

    public interface HomeListener{
        void onHomeItemClick(int id);
    }

    /**
     * The activity is looked up at click time rather than cached, so the listener follows the
     * current host.
     */
    private View.OnClickListener clickListener = v ->{

        FragmentActivity activity = getActivity();
        if(activity instanceof HomeListener){
            ((HomeListener)activity).onHomeItemClick(v.getId());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Each id must exist in home_fragment, since a null result from findViewById would throw
        // when the listener is set.
        view.findViewById(R.id.bday_more).setOnClickListener(clickListener);
        view.findViewById(R.id.bday).setOnClickListener(clickListener);
        view.findViewById(R.id.wedding_more).setOnClickListener(clickListener);
        view.findViewById(R.id.wedding).setOnClickListener(clickListener);
        view.findViewById(R.id.events_more).setOnClickListener(clickListener);
        view.findViewById(R.id.events).setOnClickListener(clickListener);
        view.findViewById(R.id.cards_more).setOnClickListener(clickListener);
        view.findViewById(R.id.view).setOnClickListener(clickListener);
        view.findViewById(R.id.wallet).setOnClickListener(clickListener);
        view.findViewById(R.id.cart).setOnClickListener(clickListener);
        view.findViewById(R.id.countdown).setOnClickListener(clickListener);
        view.findViewById(R.id.reminder).setOnClickListener(clickListener);
        view.findViewById(R.id.thank_you).setOnClickListener(clickListener);
        view.findViewById(R.id.rate).setOnClickListener(clickListener);
        view.findViewById(R.id.contact).setOnClickListener(clickListener);
    }
}
