/*
 * Shows a frameless dialog in the TransparentProgressDialog style, with content inflated from the
 * transparent_waiting_dialog layout.
 */
package com.garderia.invitekaro.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.garderia.invitekaro.R;

public class TransparentWaitingDialog extends DialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentProgressDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View view = inflater
                .inflate(R.layout.transparent_waiting_dialog, container,
                        false);
        return view;
    }
}
