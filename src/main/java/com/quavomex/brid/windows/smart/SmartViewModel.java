/*
 * Holds one observable text value, set once at construction to a fixed label followed by the
 * creation time in milliseconds.
 */
package com.quavomex.brid.windows.smart;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SmartViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public SmartViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is device fragment" + System.currentTimeMillis());
    }

    public LiveData<String> getText() {
        return mText;
    }
}
