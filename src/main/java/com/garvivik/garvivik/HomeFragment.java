package com.garvivik.garvivik;

import androidx.fragment.app.Fragment;

/** The home screen: the panel spinner and the remote's buttons; MainActivity handles its clicks. */
public class HomeFragment extends Fragment
{
    public HomeFragment() {
        super(R.layout.fragment_home);
    }
}
