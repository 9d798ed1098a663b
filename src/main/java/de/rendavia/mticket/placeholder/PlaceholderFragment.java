package de.rendavia.mticket.placeholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.rendavia.mticket.BaseFragment;
import de.rentero.mobile.android.R;

public final class PlaceholderFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * The placeholder can be shown without login.
     */
    @Override
    public final boolean isAuthenticationRequired()
    {
        return false;
    }

    /**
     * This method will be called when a button is checked or unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
    }

    /**
     * This method will be called when a button is clicked.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.empty_layout, container, false);
    }
}
