/*
 * Keeps the LED mode (blinking, constant or disco) and color behind a set of on-screen buttons,
 * mirrors that state onto views looked up in the hosting Activity, and encodes it as a
 * color-then-behavior code. Button clicks only notify a Listener; the public pressed methods and
 * color setters are what change state and views. setButtonsFromCode parses a code and drives the
 * same color setters and mode switches, so a code from getColorCode can be fed back to restore the
 * buttons. Behavior values are 0 for none, 1 blinking, 2 constant and 3 disco.
 */
package com.garvovex.mydolphin.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.NetworkManager;

public class ViewLedButtons {

	
	/**
	 * Color indices stored in ledColor and matched by the color setters; they become the first
	 * digit of the code.
	 */
	final int BLUE = 0;
	final int RED = 1;
	final int GREEN = 2;
	private boolean isBlinkingLightOn = false;
	private boolean isConstantLightOn = false;
	private boolean isDiscoLightOn = false;
	/**
	 * Shared by both color setters, so choosing a color in either mode changes the same value.
	 */
	private int ledColor = 0;
	/**
	 * Reset to 0 by every off helper and set to 1, 2 or 3 by the matching on helper.
	 */
	private int ledBehavior = 0;
	private TextView btnColorConstantChoose;
	private TextView btnColorBlinkingChoose;
	private FormTextView mConstantLightButton;
	private FormTextView mBlinkingLightButton;
	private FormTextView mDiscoLightButton;
	private LinearLayout mConstantLightFrame;
	private FormTextView txtColorTextConstant;
	private FormTextView txtColorTextBlinking;
	
	private Context context;
	private NetworkManager networkManager;
	
	public interface Listener{
		public void onColorConstantChoosing();
		public void onColorBlinkingChoosing();
		public void onConstantSelect();
		public void onBlinkingSelect();
		public void onDiscoSelect();
	}
	
	private Listener mListener;
	
	public ViewLedButtons(Context context){
		this.context = context;
		networkManager = NetworkManager.getInstance(context);
        prepairButtons();
	}
	
	// Two-digit code: color digit followed by behavior digit
	public String getColorCode(){
		// Concatenating onto an empty string gives text, e.g. color 1 (RED) and behavior 2
		// (constant) give "12".
		return ""+ledColor+ledBehavior;
	}

	public void setConstantColorOfLed(int lColor){
		// -1 keeps the stored color and, matching no case, leaves the label as it is; other
		// out-of-range values are stored but also leave the label unchanged.
		if(lColor!= -1){
			this.ledColor = lColor;
		}
		switch(lColor){
		
		// Labels come from the string resource passed through the NetworkManager translation.
		case BLUE:btnColorConstantChoose.setText(networkManager.translateString(context.getString(R.string.blue)));break;
		case RED:btnColorConstantChoose.setText(networkManager.translateString(context.getString(R.string.red)));break;
		case GREEN:btnColorConstantChoose.setText(networkManager.translateString(context.getString(R.string.green)));break;
		}
	}
	
	/**
	 * Same as setConstantColorOfLed, but it labels the blinking chooser.
	 */
	public void setBlinkingColorOfLed(int lColor){
		if(lColor!= -1){
			this.ledColor = lColor;
		}
		switch(lColor){
		
		case BLUE:btnColorBlinkingChoose.setText(networkManager.translateString(context.getString(R.string.blue)));break;
		case RED:btnColorBlinkingChoose.setText(networkManager.translateString(context.getString(R.string.red)));break;
		case GREEN:btnColorBlinkingChoose.setText(networkManager.translateString(context.getString(R.string.green)));break;
		}
	}

	
	/**
	 * Order matters: each off helper resets ledBehavior to 0, so the on helper must run last to
	 * leave behavior 1.
	 */
	public void setBlinkingPresses(){
		setConstantOff();
		setDiscoOff();
		setBlinkingOn();
	}
	
	public void setConstantPressed(){
		setBlinkingOff();
		setDiscoOff();
		setConstantOn();
	}
	
	public void setDiscoPressed(){
		// Disco toggles, so pressing it while it is on leaves behavior 0; blinking and constant
		// always end up on.
		if(isDiscoLightOn){
			setDiscoOff();
		}else{
			setBlinkingOff();
			setConstantOff();
			setDiscoOn();
		}	
	}	
	
	/**
	 * The active mode is marked by black text while the other buttons turn white, and only its own
	 * color row is shown.
	 */
	private void setBlinkingOn(){
		ledBehavior = 1;
		isConstantLightOn = false;
		isBlinkingLightOn = true;
		isDiscoLightOn = false;
		txtColorTextConstant.setVisibility(View.GONE);
		btnColorConstantChoose.setVisibility(View.GONE);
		txtColorTextBlinking.setVisibility(View.VISIBLE);
		btnColorBlinkingChoose.setVisibility(View.VISIBLE);
		mConstantLightButton.setTextColor(Color.WHITE);
		mBlinkingLightButton.setTextColor(Color.BLACK);
		mDiscoLightButton.setTextColor(Color.WHITE);
	}
	
	private void setConstantOn(){
		ledBehavior = 2;
		isConstantLightOn = true;
		isBlinkingLightOn = false;
		isDiscoLightOn = false;
		txtColorTextBlinking.setVisibility(View.GONE);
		btnColorBlinkingChoose.setVisibility(View.GONE);
		txtColorTextConstant.setVisibility(View.VISIBLE);
		btnColorConstantChoose.setVisibility(View.VISIBLE);
		mConstantLightButton.setTextColor(Color.BLACK);
		mBlinkingLightButton.setTextColor(Color.WHITE);
		mDiscoLightButton.setTextColor(Color.WHITE);
	}
	
	/**
	 * Disco shows no color chooser, so ledColor is kept but has no visible label.
	 */
	private void setDiscoOn(){
		ledBehavior = 3;
		isConstantLightOn = false;
		isBlinkingLightOn = false;
		txtColorTextConstant.setVisibility(View.GONE);
		txtColorTextBlinking.setVisibility(View.GONE);
		btnColorBlinkingChoose.setVisibility(View.GONE);
		btnColorConstantChoose.setVisibility(View.GONE);
		isDiscoLightOn = true;
		mConstantLightButton.setTextColor(Color.WHITE);
		mBlinkingLightButton.setTextColor(Color.WHITE);
		mDiscoLightButton.setTextColor(Color.BLACK);
	}
	
	/**
	 * Clears only this mode's views and flag, but always drops ledBehavior to 0.
	 */
	private void setBlinkingOff(){
		btnColorBlinkingChoose.setVisibility(View.GONE);
		isBlinkingLightOn = false;
		txtColorTextBlinking.setVisibility(View.GONE);
		mBlinkingLightButton.setTextColor(Color.WHITE);
		ledBehavior = 0;
	}
	
	private void setConstantOff(){
		btnColorConstantChoose.setVisibility(View.GONE);
		txtColorTextConstant.setVisibility(View.GONE);
		isConstantLightOn = false;
		mConstantLightButton.setTextColor(Color.WHITE);
		ledBehavior = 0;
	}
	
	private void setDiscoOff(){
		isDiscoLightOn = false;
		mDiscoLightButton.setTextColor(Color.WHITE);
		ledBehavior = 0;
	}
	
	/**
	 * The context must be an Activity whose layout already holds these ids, since the cast and
	 * findViewById depend on it.
	 */
	private void prepairButtons(){
		btnColorConstantChoose = (TextView)((Activity) context).findViewById(R.id.button_color_choose_constant);
		mConstantLightButton = (FormTextView)((Activity) context).findViewById(R.id.constant_light_button);
		mBlinkingLightButton = (FormTextView)((Activity) context).findViewById(R.id.blinking_light_button);
		mDiscoLightButton = (FormTextView)((Activity) context).findViewById(R.id.multi_color_light_button);
		mConstantLightFrame = (LinearLayout)((Activity) context).findViewById(R.id.constantLightFrame);
		btnColorBlinkingChoose = (TextView)((Activity) context).findViewById(R.id.button_color_choose_blinking);
		txtColorTextConstant = (FormTextView)((Activity) context).findViewById(R.id.txtColorTextConstant);
		txtColorTextBlinking = (FormTextView)((Activity) context).findViewById(R.id.txtColorTextBlinking);
		
		// Clicks change no state here; without a listener they do nothing.
		mConstantLightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onColorConstantChoosing();
					mListener.onConstantSelect();
				}
			}
		});
		
		mBlinkingLightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onColorBlinkingChoosing();
					mListener.onBlinkingSelect();
				}
			}
		});
		
		mDiscoLightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onDiscoSelect();
				}
			}
		});
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Applies a code received from outside, e.g. "12" becomes color 1 (RED) with constant mode.
	 */
	public void setButtonsFromCode(String ledState){
		Log.d(getClass().getSimpleName(), "Nexus, led status from ROBOT: "+ledState);
		if((ledState != null)&&(ledState!="")){			
			if(ledState.length()==2){
				// The first character is the color and the second the behavior; a non-digit makes
				// parseInt throw NumberFormatException.
				ledBehavior = Integer.parseInt(ledState.substring(1, 2));
				ledColor = Integer.parseInt(ledState.substring(0, 1));
				Log.d(getClass().getSimpleName(), "Nexus, led status from server: "+ledState.substring(0, 1)+" "+ledState.substring(1, 2) );
			}else if(ledState.length()==1){
				// A single character is read as the behavior alone, so "3" gives disco with color
				// 0 (BLUE).
				ledBehavior = Integer.parseInt(ledState);
				ledColor=0;
			}
			// Lengths other than 1 or 2 skip parsing, so the color and behavior already held are
			// applied again.
			setConstantColorOfLed(ledColor);
			setBlinkingColorOfLed(ledColor);
			setBehavior(ledBehavior);
		}
	}
	
	/**
	 * Behavior 0 or any other value matches no branch, so the views keep their previous mode.
	 */
	private void setBehavior(int ledBehavior){
		if(ledBehavior == 1){
			setBlinkingOn();
		}
		if(ledBehavior == 2){
			setConstantOn();
		}
		if(ledBehavior == 3){
			setDiscoOn();
		}
	}
}
