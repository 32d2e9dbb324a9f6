/*
 * Shows an alarm inventory list beside three editing panes for time, date and ring, and swaps the
 * panes as the selection changes. Selection arrives as EventBus events: onCreate registers the
 * activity and onDestroy unregisters it, while the two subscriber methods update selectedAlarmUri,
 * toggle the delete menu item and animate each pane's container. Choosing a different alarm plays
 * each visible pane's out animation, points its fragment at the new URI when that ends, then plays
 * the in animation. Clearing the selection slides visible panes out and hides them. Each pane has
 * its own pair of Animation objects, because setting a listener on one Animation replaces the
 * previous listener.
 */
package com.tjeannin.alarm.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import android.view.Menu;
import android.view.MenuItem;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.events.AlarmSelectedEvent;
import com.tjeannin.alarm.events.NoAlarmSelectedEvent;
import com.tjeannin.alarm.fragments.AlarmFragment;
import com.tjeannin.alarm.fragments.InventoryFragment;
import com.tjeannin.alarm.fragments.PickDateFragment;
import com.tjeannin.alarm.fragments.PickRingFragment;
import com.tjeannin.alarm.fragments.PickTimeFragment;
import com.tjeannin.alarm.helpers.AlarmHelpers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AllActivity extends MainActivity {

    private InventoryFragment inventoryFragment;
    private PickTimeFragment pickTimeFragment;
    private PickDateFragment pickDateFragment;
    private PickRingFragment pickRingFragment;

    private FrameLayout pickTimeContainer;
    private FrameLayout pickDateContainer;
    private FrameLayout pickRingContainer;

    private Animation timeIn;
    private Animation timeOut;
    private Animation dateIn;
    private Animation dateOut;
    private Animation ringIn;
    private Animation ringOut;

    /**
     * Null means no alarm is selected; this decides whether the delete item is visible and whether
     * a new selection counts as different.
     */
    private Uri selectedAlarmUri;

    /**
     * Stays null until onCreateOptionsMenu runs, so events that arrive earlier skip the menu
     * update, and the menu then reads selectedAlarmUri on creation instead.
     */
    private Menu actionBarMenu;

    @Override
    protected int getContentLayout() {
        return R.layout.all;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on the @Subscribe methods below can receive selection events until onDestroy
        // unregisters the activity.
        EventBus.getDefault().register(this);

        // Get references to fragment containers.
        pickDateContainer = (FrameLayout) findViewById(R.id.all_date);
        pickRingContainer = (FrameLayout) findViewById(R.id.all_ring);
        pickTimeContainer = (FrameLayout) findViewById(R.id.all_time);

        // Creates animations for fragment containers.
        dateIn = AnimationUtils.loadAnimation(this, R.anim.pick_in);
        dateOut = AnimationUtils.loadAnimation(this, R.anim.pick_out);
        timeIn = AnimationUtils.loadAnimation(this, R.anim.pick_in);
        timeOut = AnimationUtils.loadAnimation(this, R.anim.pick_out);
        ringIn = AnimationUtils.loadAnimation(this, R.anim.pick_in);
        ringOut = AnimationUtils.loadAnimation(this, R.anim.pick_out);

        // Staggers the entrances: time starts at 0 ms, date at 50 ms and ring at 100 ms, so the
        // panes appear one after another; the out animations have no offset.
        dateIn.setStartOffset(50);
        ringIn.setStartOffset(100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.all, menu);
        // Keeps the delete item consistent with the current selection whenever the menu is built
        // or rebuilt.
        menu.findItem(R.id.menu_delete).setVisible(selectedAlarmUri != null);
        actionBarMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_delete) {
            AlarmHelpers.showDeleteAlarmDialog(this, selectedAlarmUri);
        }
        return true;
    }

    @Override
    protected void setUpFragments() {

        Bundle inventoryBundle = new Bundle();
        inventoryBundle.putBoolean("extra_is_expendable", false);
        inventoryBundle.putBoolean("extra_is_selectable", true);
        inventoryBundle.putBoolean("extra_has_toggle", false);

        Bundle pickFragmentBundle = new Bundle();
        // This one Bundle instance is given to all three pick fragments as their arguments.
        pickFragmentBundle.putBoolean("extra_auto_save", true);

        inventoryFragment = new InventoryFragment();
        pickTimeFragment = new PickTimeFragment();
        pickDateFragment = new PickDateFragment();
        pickRingFragment = new PickRingFragment();

        inventoryFragment.setArguments(inventoryBundle);
        pickTimeFragment.setArguments(pickFragmentBundle);
        pickDateFragment.setArguments(pickFragmentBundle);
        pickRingFragment.setArguments(pickFragmentBundle);

        // All four fragments are added in one transaction, each into its own container from the
        // layout.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.all_inventory, inventoryFragment)
                .add(R.id.all_time, pickTimeFragment)
                .add(R.id.all_date, pickDateFragment)
                .add(R.id.all_ring, pickRingFragment)
                .commit();
    }

    @Subscribe
    public void onAlarmSelected(AlarmSelectedEvent alarmSelectedEvent) {

        // URIs are compared by their string form below, so two Uri objects for the same alarm
        // count as the same selection.
        Uri alarmUri = alarmSelectedEvent.alarmUri;

        if (actionBarMenu != null) {
            actionBarMenu.findItem(R.id.menu_delete).setVisible(true);
        }

        // A different alarm is selected: refresh the fragments with animations.
        if (selectedAlarmUri == null ||
                !alarmUri.toString().equals(selectedAlarmUri.toString())) {
            // For example, a first selection (field null) or a switch from alarm A to alarm B
            // stores the new URI and then animates all three panes.
            selectedAlarmUri = alarmUri;
            refreshFragmentWithAnimations(pickDateFragment, pickDateContainer, selectedAlarmUri, dateIn, dateOut);
            refreshFragmentWithAnimations(pickTimeFragment, pickTimeContainer, selectedAlarmUri, timeIn, timeOut);
            refreshFragmentWithAnimations(pickRingFragment, pickRingContainer, selectedAlarmUri, ringIn, ringOut);
            // Returning here keeps the same-alarm branch below from also running.
            return;
        }

        // The same alarm was chosen again: the fragments get the URI directly, with no animation.
        if (selectedAlarmUri != null &&
                alarmUri.toString().equals(selectedAlarmUri.toString())) {
            selectedAlarmUri = alarmUri;
            pickDateFragment.setAlarmUri(selectedAlarmUri);
            pickRingFragment.setAlarmUri(selectedAlarmUri);
            pickTimeFragment.setAlarmUri(selectedAlarmUri);
        }
    }

    @Subscribe
    public void onNoAlarmSelected(NoAlarmSelectedEvent noAlarmSelectedEvent) {
        // Clearing the field first means that the next selection of any alarm counts as different
        // and animates the panes back in.
        selectedAlarmUri = null;
        dismissFragment(pickDateFragment, pickDateContainer, dateOut);
        dismissFragment(pickTimeFragment, pickTimeContainer, timeOut);
        dismissFragment(pickRingFragment, pickRingContainer, ringOut);
        if (actionBarMenu != null) {
            actionBarMenu.findItem(R.id.menu_delete).setVisible(false);
        }
    }

    /**
     * Acts only on a visible container and sets it to GONE when the out animation ends, so a later
     * refresh takes its not-visible branch; hidden panes are left untouched.
     */
    private void dismissFragment(final AlarmFragment fragment,
                                 final FrameLayout fragmentContainer,
                                 Animation dismissAnimation) {
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            // The same Animation object is reused on each call, so this replaces any listener left
            // by an earlier dismiss or refresh.
            dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fragmentContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fragmentContainer.startAnimation(dismissAnimation);
        }
    }

    /**
     * A visible pane animates out, gets the new URI once the out animation ends, then animates
     * back in. A hidden pane is made visible, given the URI and animated in right away.
     */
    private void refreshFragmentWithAnimations(final AlarmFragment fragment,
                                               final FrameLayout fragmentContainer,
                                               final Uri alarmUri,
                                               final Animation restoreAnimation,
                                               Animation dismissAnimation) {

        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            // If the fragment's container is visible, animate it.
            dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting the URI only after the out animation ends keeps the old alarm on
                    // screen until the pane has left.
                    fragment.setAlarmUri(alarmUri);
                    fragmentContainer.startAnimation(restoreAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            fragmentContainer.startAnimation(dismissAnimation);
        } else {
            // Else refresh and animate the fragment.
            fragmentContainer.setVisibility(View.VISIBLE);
            fragment.setAlarmUri(alarmUri);
            fragmentContainer.startAnimation(restoreAnimation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
