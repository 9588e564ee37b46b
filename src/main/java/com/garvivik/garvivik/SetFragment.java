package com.garvivik.garvivik;

import androidx.fragment.app.Fragment;

/** The set screen: generate, a panel's position and its input; MainActivity handles its clicks. */
public class SetFragment extends Fragment
{
    public SetFragment() {
        super(R.layout.fragment_set);
    }
}
