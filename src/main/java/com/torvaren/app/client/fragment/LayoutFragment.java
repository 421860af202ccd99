/*
 * Shows a single layout whose resource id travels in the fragment arguments: newInstance stores it
 * under "layoutResId", onCreate reads it back, and onCreateView inflates it.
 */
package com.torvaren.app.client.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {

    public static LayoutFragment newInstance(int layoutResId) {
        LayoutFragment fragment = new LayoutFragment();

        // Kept in the arguments rather than only a field so the id survives the framework
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stays 0 when the arguments lack the key, for example when the fragment is created without
     * newInstance.
     */
    private int layoutResId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null && getArguments().containsKey("layoutResId")){
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

}
