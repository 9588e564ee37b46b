package com.garvivik.garvivik;

import androidx.fragment.app.Fragment;

/** The colour-adjust screen: brightness, contrast, saturation and sharpness of a panel; MainActivity handles its clicks. */
public class ColorAdjustFragment extends Fragment
{
    public ColorAdjustFragment() {
        super(R.layout.fragment_coloradjust);
    }
}
