package com.garderia.invitekaro.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.ResultCallback;
import com.garderia.invitekaro.model.Attachment;

/**
 * Music picker hosting the library songs (MusicFragment) and the device's audio (MusicFragment2).
 * A tapped song becomes the pick: it is returned as the "result" extra and both lists are
 * refreshed so only it shows as selected. Written from its two fragments.
 */
public class MusicActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Implemented by the hosted fragments; redraws their rows after a pick changed.
     */
    public interface FragmentRefresher {
        void refresh();
    }

    private Attachment picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity);
        // Only on first creation. After recreation the fragment manager restores both fragments,
        // and adding them again would show each list twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MusicFragment())
                    .add(R.id.container, new MusicFragment2())
                    .commit();
        }
    }

    /**
     * The fragments call this first for the tapped song: the song picked before it is let go.
     */
    @Override
    public void onFailure(Attachment attachment) {
        // A second tap on the same song keeps it selected, and only a different earlier pick is
        // cleared. This is null at the first pick.
        if (picked != null && picked != attachment) {
            picked.setSelected(false);
        }
    }

    @Override
    public void onSuccess(Attachment attachment) {
        picked = attachment;
        // The result is replaced on each pick, so the activity returns the song tapped last.
        setResult(RESULT_OK, new Intent().putExtra("result", attachment));
        // Both lists redraw, so the old pick loses its mark in whichever list shows it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentRefresher) {
                ((FragmentRefresher) fragment).refresh();
            }
        }
    }
}
