/*
 * ViewModel with no state or behaviour of its own.
 */
package com.ixmebex.bluepass.ui.home;

import android.arch.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
