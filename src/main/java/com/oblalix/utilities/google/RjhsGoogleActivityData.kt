/*
 * Runs a consent screen whose two switches are backed by boolean preferences, read and written
 * through the app object that ConsentRegistry holds. onCreate stores the application as that app,
 * inflates the layout and attaches handlers. It then syncs the switches from stored values and
 * registers for shared-preference and consent changes, and onDestroy removes both registrations. A
 * switch change writes its preference, logs a numeric action code and redraws the on/off
 * indicators, while a preference change pushes the stored values back into the switches. Accept
 * all and Continue both mark the flow completed, start the Intent passed in the "_intent" extra
 * and finish, and a ViewFlipper holds the pages that Next and Back move between.
 */
package com.oblalix.utilities.google

import ui.HtmlUtils
import ui.LayoutRes
import ui.StringRes
import ui.ViewIds

import consent.ConsentRegistry
import consent.ConsentViewListener

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager

/**
 * Displays the state of all of the toggles and allows the user to set them.
 */
class RjhsGoogleActivityData : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener, ConsentViewListener {
    override fun refreshLayout() {
        // Runs at the end of onCreate and switches between two layouts depending on whether the
        // app object reports privacy options.
        if (ConsentRegistry.getApp().hasPrivacyOptions()) {
            // Show the switches and the privacy options button.
            findViewById<View>(ViewIds.secondSwitch).visibility = View.VISIBLE
            findViewById<View>(ViewIds.secondSwitchLabel).visibility = View.VISIBLE
            findViewById<View>(ViewIds.noOptionsText).visibility = View.GONE

            val button = findViewById<Button>(ViewIds.privacyOptionsButton)
            // The app object sets up the button, and this branch leaves the button's visibility to
            // that call.
            ConsentRegistry.getApp().setUpPrivacyOptionsButton(button)
            // The indicators are redrawn here because this branch shows the second switch again.
            updateSwitchStates()
            return
        }

        // No privacy options: hide the switches and the options button.
        findViewById<View>(ViewIds.secondSwitch).visibility = View.GONE
        findViewById<View>(ViewIds.secondSwitchLabel).visibility = View.GONE

        findViewById<View>(ViewIds.privacyOptionsButton).visibility = View.GONE
        findViewById<View>(ViewIds.noOptionsText).visibility = View.VISIBLE
    }

    private fun onNextClicked(view: View) {
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 10)
        findViewById<ViewFlipper>(ViewIds.flipper).showNext()
    }

    private fun onFirstToggleChanged(button: CompoundButton, isChecked: Boolean) {
        ConsentRegistry.getApp().setBooleanPref(getString(StringRes.firstToggleKey), isChecked)
        // The action code is 20 plus one when on, so checking logs 21 and unchecking logs 20; the
        // second switch uses 30 and 31 the same way.
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 20 + if (isChecked) 1 else 0)
        // The indicators are drawn from the stored value just written, so they follow the
        // preference rather than the switch widget.
        updateSwitchStates()
    }

    private fun onSecondToggleChanged(button: CompoundButton, isChecked: Boolean) {
        ConsentRegistry.getApp().setBooleanPref(getString(StringRes.secondToggleKey), isChecked)
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 30 + if (isChecked) 1 else 0)
        updateSwitchStates()
    }

    private fun onAcceptAllClicked(view: View) {
        // Both keys are forced to true whatever the switches currently show.
        ConsentRegistry.getApp().setBooleanPref(getString(StringRes.firstToggleKey), true)
        ConsentRegistry.getApp().setBooleanPref(getString(StringRes.secondToggleKey), true)
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 0)
        launchOriginalIntent()
    }

    private fun onContinueClicked(view: View) {
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 1)
        launchOriginalIntent()
    }

    private fun onPrivacyOptionsClicked(view: View) {
        ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 2)
        ConsentRegistry.getApp().showPrivacyOptions(this)
    }

    private fun onBackButtonClicked(view: View) = onBackPressed()

    private fun launchOriginalIntent() {
        // completedKey is stored before the next activity starts, since this activity finishes
        // right after.
        ConsentRegistry.getApp().setBooleanPref(getString(StringRes.completedKey), true)
        // Starts the Intent carried in the "_intent" extra of the Intent that opened this screen.
        startActivity(intent.getParcelableExtra<Intent>("_intent"))
        // finish removes this screen, so Back from the launched activity does not return here.
        finish()
    }

    override fun onBackPressed() {
        // From the details page go back one page, otherwise leave.
        val flipper = findViewById<ViewFlipper>(ViewIds.flipper)
        // Only the details page steps back, logging 11. Any other page logs 12 and closes without
        // starting the extra Intent or setting completedKey.
        if (flipper.currentView.id == ViewIds.detailsPage) {
            ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 11)
            flipper.showPrevious()
        } else {
            ConsentRegistry.getApp().logAction(ConsentRegistry.getActionCategory(), 12)
            finish()
        }
    }

    /**
     * Shows the indicators matching the state of each switch.
     */
    private fun updateSwitchStates() {
        if (ConsentRegistry.getApp().getBooleanPref(getString(StringRes.firstToggleKey))) {
            // INVISIBLE rather than GONE keeps the hidden indicator's space, so the pair does not
            // shift when the state flips.
            findViewById<View>(ViewIds.firstOffIndicator).visibility = View.INVISIBLE
            findViewById<View>(ViewIds.firstOnIndicator).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.firstOffIndicator).visibility = View.VISIBLE
            findViewById<View>(ViewIds.firstOnIndicator).visibility = View.INVISIBLE
        }
        if (ConsentRegistry.getApp().getBooleanPref(getString(StringRes.secondToggleKey))) {
            findViewById<View>(ViewIds.secondOffIndicator).visibility = View.INVISIBLE
            findViewById<View>(ViewIds.secondOnIndicator).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.secondOffIndicator).visibility = View.VISIBLE
            findViewById<View>(ViewIds.secondOnIndicator).visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call must come first, because every handler and refreshLayout reach the app through
        // ConsentRegistry.getApp(). The cast throws ClassCastException if the application is of
        // another type.
        ConsentRegistry.setApp(this.applicationContext as RjhsGoogleApplicationBase)
        setContentView(LayoutRes.activityData)

        // Wire up listeners.
        findViewById<Button>(ViewIds.nextButton).setOnClickListener { view: View -> onNextClicked(view) }
        findViewById<SwitchCompat>(ViewIds.firstSwitch).setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onFirstToggleChanged(button, isChecked) }
        findViewById<SwitchCompat>(ViewIds.secondSwitch).setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onSecondToggleChanged(button, isChecked) }
        // The indicators are drawn from stored values before the switches themselves are synced
        // below.
        updateSwitchStates()

        // Fill in the notice texts.
        HtmlUtils.enableLinks(findViewById<TextView>(ViewIds.firstNoticeText).also {
            it.text = HtmlUtils.formatHtml(
                StringRes.firstNotice,
                getString(StringRes.noticeName),
                getString(StringRes.noticeLink)
            )
        })
        HtmlUtils.enableLinks(findViewById<TextView>(ViewIds.secondNoticeText).also {
            it.text = HtmlUtils.formatHtml(
                StringRes.secondNotice,
                getString(StringRes.noticeName),
                getString(StringRes.noticeLink)
            )
        })
        findViewById<View>(ViewIds.acceptAllButton).setOnClickListener { view: View -> onAcceptAllClicked(view) }
        findViewById<View>(ViewIds.continueButton).setOnClickListener { view: View -> onContinueClicked(view) }
        findViewById<View>(ViewIds.privacyOptionsButton).setOnClickListener { view: View -> onPrivacyOptionsClicked(view) }
        findViewById<View>(ViewIds.backButton).setOnClickListener { view: View -> onBackButtonClicked(view) }

        // Set the switches from the stored values.
        onSharedPreferenceChanged(null, null)

        // Start listening for changes.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        // Runs after the sync, so the has-options branch draws the indicators from the synced
        // values.
        refreshLayout()
        // Passes the current consent state along with the listener, and onDestroy removes the
        // listener.
        ConsentRegistry.getApp().addConsentListener(this, ConsentRegistry.getApp().getConsentState())
    }

    override fun onDestroy() {
        // Both registrations from onCreate are undone before super.onDestroy, so later preference
        // or consent callbacks cannot reach this finished activity.
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
        ConsentRegistry.getApp().removeConsentListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Setting isChecked calls the change listener only when the state actually flips. Writing
        // back a value equal to the switch's state therefore triggers no handler and no log.
        findViewById<SwitchCompat>(ViewIds.firstSwitch).isChecked =
            ConsentRegistry.getApp().getBooleanPref(getString(StringRes.firstToggleKey))
        findViewById<SwitchCompat>(ViewIds.secondSwitch).isChecked =
            ConsentRegistry.getApp().getBooleanPref(getString(StringRes.secondToggleKey))
        updateSwitchStates()
    }
}
