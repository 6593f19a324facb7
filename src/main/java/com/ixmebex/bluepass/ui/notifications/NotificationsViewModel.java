/*
 * Empty ViewModel: declares no fields, data or methods.
 */
package com.ixmebex.bluepass.ui.notifications;

import android.arch.lifecycle.ViewModel;

public class NotificationsViewModel extends ViewModel {
}
