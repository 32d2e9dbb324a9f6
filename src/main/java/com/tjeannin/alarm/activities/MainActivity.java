package com.tjeannin.alarm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.fragments.InventoryFragment;

/**
 * Phone screen: the alarm list, with the settings in the options menu.
 */
public class MainActivity extends AppCompatActivity {

    protected int getContentLayout() {
        return R.layout.main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayout());
        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            setUpFragments();
        }
    }

    /**
     * Adds the list, opening the alarm the intent names in extra_initially_open_alarm.
     */
    protected void setUpFragments() {
        Bundle arguments = new Bundle();
        arguments.putParcelable(InventoryFragment.EXTRA_INITIALLY_OPEN_ALARM,
                getIntent().getParcelableExtra(InventoryFragment.EXTRA_INITIALLY_OPEN_ALARM));

        InventoryFragment inventoryFragment = new InventoryFragment();
        inventoryFragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_inventory, inventoryFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
