/*
 * Wraps a Switch and a hint TextView taken from an inflated layout, showing textOn or textOff in
 * the hint to match the switch state. The class listens to the switch itself, updates the hint,
 * then passes each change to an optional outside listener. Tag and layout-direction calls go to
 * inner views, not to this container.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrevan.ocr_plate_demo.R;

public class SwitchExt extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    public Context context = null;

    public String textOn = null;
    public String textOff = null;
    public Switch switchButton = null;

    public TextView hintView = null;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    public SwitchExt(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The layout is inflated with no parent and then added as this container's only child.
        View layout = LayoutInflater.from(context).inflate(R.layout.switch_ext, null);
        switchButton = layout.findViewById(R.id.switchBt);
        switchButton.setOnCheckedChangeListener(this);
        hintView = layout.findViewById(R.id.hint);
        addView(layout);
    }

    public boolean getStatus(){
        return switchButton.isChecked();
    }

    @Override
    public Object getTag() {
        // Tags live on the inner switch, so getTag and setTag stay paired through it and ignore
        // this view's own tag.
        return switchButton.getTag();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A text that was never set is null here, so the hint is set to null text.
        hintView.setText(isChecked ? textOn : textOff);
        // The outside listener gets the inner Switch as buttonView, not this container.
        if(null != checkedChangeListener)
            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
    }

    public void setChecked(boolean status){
        switchButton.setChecked(status);
    }

    @Override
    public void setLayoutDirection(int layoutDirection) {
        LinearLayout workZone = findViewById(R.id.workZone);
        // Before the inflated layout has been added, workZone cannot be found and the call has no
        // effect; super is not called, so this container's own direction never changes.
        if(workZone == null) return;

        workZone.setLayoutDirection(layoutDirection);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public void setTag(Object tag){
        switchButton.setTag(tag);
    }

    public void setTextOff(String text) {
        this.textOff = text;
        // The hint changes only if the switch is in the state this text belongs to; otherwise the
        // text is stored and shown at the next toggle.
        if(!getStatus()) hintView.setText(text);
    }

    public void setTextOn(String text) {
        this.textOn = text;
        if(getStatus()) hintView.setText(text);
    }
}
