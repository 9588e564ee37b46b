package com.garvivik.garvivik;

import androidx.fragment.app.Fragment;

/** The tools screen: ADC and white-balance offsets and gains; MainActivity handles its clicks. */
public class ToolsFragment extends Fragment
{
    public ToolsFragment() {
        super(R.layout.fragment_tools);
    }
}
