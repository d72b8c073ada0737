/*
 * Builds and shows the rating dialog. A first step asks how the user feels. Tapping the satisfied
 * or dissatisfied icon swaps the prompt text and action row for the matching pair. Each button
 * then calls an AppRater action that records the choice in its preferences and closes the dialog.
 */
package com.tortevan.rating;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amnzpricealert.R;

object RateDialog {
	
	fun show(activity: AppCompatActivity) {
		// Create the Rate dialog
		val builder = AlertDialog.Builder(activity)
		// Inflated with no parent, because the AlertDialog supplies the container through setView.
		val v = activity.layoutInflater.inflate(R.layout.dialog_apprate, null)
		builder.setView(v)
		
		// Created before the listeners are set, so each button can dismiss this same dialog.
		val dialog = builder.create()
		
		// Find the Dialog's views
		val feelingActions: LinearLayout = v.findViewById<LinearLayout>(R.id.feeling_actions)
		val satisfiedActions: LinearLayout = v.findViewById<LinearLayout>(R.id.satisfied_actions)
		val dissatisfiedActions: LinearLayout = v.findViewById<LinearLayout>(R.id.dissatisfied_actions)
		val feelingText:TextView = v.findViewById<TextView>(R.id.feeling_text)
		val satisfiedText:TextView = v.findViewById<TextView>(R.id.satisfied_text)
		val dissatisfiedText:TextView = v.findViewById<TextView>(R.id.dissatisfied_text)
		val satisfiedIcon:ImageView = v.findViewById<ImageView>(R.id.satisfied)
		val dissatisfiedIcon:ImageView = v.findViewById<ImageView>(R.id.dissatisfied)
		val ratenowButton: TextView = v.findViewById<TextView>(R.id.ratenowbutton)
		val rateneverButton: TextView = v.findViewById<TextView>(R.id.rateneverbutton)
		val ratelaterButton: TextView = v.findViewById<TextView>(R.id.ratelaterbutton)
		val feedbacknowButton: TextView = v.findViewById<TextView>(R.id.feedbacknowbutton)
		val feedbacklaterButton: TextView = v.findViewById<TextView>(R.id.feedbacklaterbutton)
		
		// Show the feeling actions first
		feelingActions.visibility = View.VISIBLE
		// Only one of the three action rows is visible at a time, starting with the feeling row.
		satisfiedActions.visibility = View.GONE
		dissatisfiedActions.visibility = View.GONE
		
		// Set up the text views in the dialog
		feelingText.visibility = View.VISIBLE
		satisfiedText.visibility = View.GONE
		dissatisfiedText.visibility = View.GONE
		
		// handle icon clicks
		satisfiedIcon.setOnClickListener {
			// These six visibility changes switch the dialog from the feeling step to the
			// satisfied step.
			feelingText.visibility = View.GONE
			satisfiedText.visibility = View.VISIBLE
			dissatisfiedText.visibility = View.GONE
			feelingActions.visibility = View.GONE
			satisfiedActions.visibility = View.VISIBLE
			dissatisfiedActions.visibility = View.GONE
		}
		dissatisfiedIcon.setOnClickListener {
			// The same switch as above, for the dissatisfied step.
			feelingText.visibility = View.GONE
			satisfiedText.visibility = View.GONE
			dissatisfiedText.visibility = View.VISIBLE
			feelingActions.visibility = View.GONE
			satisfiedActions.visibility = View.GONE
			dissatisfiedActions.visibility = View.VISIBLE
		}
		
		// handle button actions
		ratenowButton.setOnClickListener {
			// rateNow opens the store page and then marks the dialog as dismissed forever.
			view -> AppRater.actions.rateNow(view.context)
			dialog.dismiss()
		}
		ratelaterButton.setOnClickListener {
			// Sets the minimum launch count to the current count plus 5; at launch 7 the minimum
			// becomes 12, so markTargetReached keeps the dialog hidden until the stored count
			// reaches 12.
			view -> AppRater.actions.postponeRating()
			Toast.makeText(view.context, "OK Thanks!", Toast.LENGTH_LONG).show()
			dialog.dismiss()
		}
		rateneverButton.setOnClickListener {
			// Stores the never-show flag, which the display checks in AppRater test.
			AppRater.actions.dismissForever()
			dialog.dismiss()
		}
		feedbacknowButton.setOnClickListener {
			// Opens an email chooser and sets the until-next-update flag.
			view -> AppRater.actions.sendFeedbackEmail(view.context)
			dialog.dismiss()
		}
		feedbacklaterButton.setOnClickListener {
			// Same postponement as rate later.
			view -> AppRater.actions.postponeRating()
			Toast.makeText(view.context,"OK Thanks!", Toast.LENGTH_LONG).show()
			dialog.dismiss()
		}
		
		// Show the dialog
		dialog.setCancelable(false)
		dialog.show()
	}
}
