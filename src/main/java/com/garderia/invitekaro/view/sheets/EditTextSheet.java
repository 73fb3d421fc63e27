/*
 * Shows a bottom sheet with delete, change and edit options and reports the choice to the host.
 * onAttach keeps the host as the listener only if it implements EditSheetListener. Each option's
 * click calls the matching listener method and then dismisses the sheet. Cancelling the sheet, by
 * back press or an outside touch, calls onCancelled2 instead.
 */
package com.garderia.invitekaro.view.sheets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garderia.invitekaro.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EditTextSheet extends BottomSheetDialogFragment {

    /**
     * Null when the host context does not implement EditSheetListener; every callback site checks
     * for null, so the sheet still dismisses without a listener.
     */
    private EditSheetListener listener;

    /**
     * Takes no arguments; the sheet reads nothing from a Bundle.
     */
    public static EditTextSheet newInstance(){
        EditTextSheet instance = new EditTextSheet();
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof EditSheetListener)
            this.listener = (EditSheetListener)context;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener!=null){
            listener.onCancelled2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_et_bottom_sheet_dialog, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View delView    = view.findViewById(R.id.txt_delete);
        View chgView    = view.findViewById(R.id.txt_change);
        View edView     = view.findViewById(R.id.txt_edit);

        // dismissAllowingStateLoss lets a click that arrives after the host has saved its state
        // still close the sheet instead of throwing.
        delView.setOnClickListener(clickedView -> {
            if(listener!=null){
                listener.onDeleteClicked();
            }
            dismissAllowingStateLoss();
        });

        chgView.setOnClickListener(clickedView -> {
            if(listener!=null){
                listener.onChangeClicked();
            }
            dismissAllowingStateLoss();
        });

        edView.setOnClickListener(clickedView -> {
            if(listener!=null){
                listener.onEditClicked();
            }
            dismissAllowingStateLoss();
        });
    }

    public interface EditSheetListener {
        public void onChangeClicked();
        public void onEditClicked();
        public void onDeleteClicked();
        public void onCancelled2(); // cancelled
    }
}
