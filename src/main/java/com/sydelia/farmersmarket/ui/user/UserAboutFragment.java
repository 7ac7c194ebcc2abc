package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;

public class UserAboutFragment extends Fragment {

}
