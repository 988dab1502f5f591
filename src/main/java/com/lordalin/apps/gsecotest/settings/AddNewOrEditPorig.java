/*
 * Lets the user create or edit one alert threshold of type dose, gamma or beta, with a name, a
 * value and vibration and sound options. onCreate reads an id and a type from the Intent extras,
 * loads the matching row through PoroguControl to pre-fill the form, and sets the input range and
 * unit for the type. Pressing save first runs filterValue, which validates the form, copies it
 * into the fields and rejects a value that the database lookup reports as already present. Only
 * after that does saveNewPorig run, which rounds the value, updates or inserts the row and flags
 * the changed type in ReceivedInfo. Database access opens a PoroguControl and closes it within the
 * same method.
 */
package com.lordalin.apps.gsecotest.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

public class AddNewOrEditPorig extends SherlockFragmentActivity {

    /**
     * Not kept open between calls: onCreate, filterValue and saveNewPorig each create and open
     * their own instance.
     */
    private PoroguControl poroguControl;
    private Cursor data;
    /**
     * Form values are copied here by filterValue and read by saveNewPorig, so saving depends on a
     * successful filterValue call first.
     */
    String name;
    Double doze_value;
    String doze_measurement;
    /**
     * id and porogu_po come from the Intent extras; a null id makes saveNewPorig insert a new row
     * instead of updating one.
     */
    String id;
    String porogu_po;
    Boolean vibration_on;
    Boolean sound_on;
    Boolean vibration_continuous;
    Boolean sound_continuous;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.add_new_porig);

        /**
         * Set vibration views visibility, when checked vibration switch
         * */
        final CheckBox vibrationSwitch = (CheckBox) findViewById(R.id.new_porig_vidration);
        // The continuous option only matters while vibration is on, so it is shown only then; this
        // also runs when the edit path below checks the box.
        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox continuous = (CheckBox) findViewById(R.id.vibration_continuous);
                continuous.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        /**
         * Set sound views visibility, when checked sound switch
         * */
        final CheckBox soundSwitch = (CheckBox) findViewById(R.id.new_porig_sound);
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBox continuous = (CheckBox) findViewById(R.id.sound_continuous);
                continuous.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Without extras nothing is loaded, so id and porogu_po stay null.
        if (getIntent().getExtras() != null) {
            poroguControl = new PoroguControl(this);
            poroguControl.open();
            id = getIntent().getExtras().getString("id");
            porogu_po = getIntent().getExtras().getString("porogu_po");
            // The cursor is moved to its first row; an empty result means no row exists for this
            // id, which is handled as creating a new threshold.
            data = poroguControl.fetchItem(id);
            data.moveToFirst();

            final EditText value = (EditText) findViewById(R.id.new_porig_value);
            TextView measurement = (TextView) findViewById(R.id.new_porig_measurement);

            /**
             * Set allowed value range and unit for the threshold type
             * */
            if (porogu_po.equals("dose")) {
                // Dose and gamma accept 0 to 10000, beta 0 to 100; the unit label set alongside is
                // later stored with a new row as doze_measurement.
                value.setFilters(new InputFilter[]{new InputFilterMinMax("0", "10000")});
                measurement.setText(R.string.unit_type_dose);
            } else if (porogu_po.equals("gamma")) {
                value.setFilters(new InputFilter[]{new InputFilterMinMax("0", "10000")});
                measurement.setText(R.string.unit_type_gamma_micro);
            } else if (porogu_po.equals("beta")) {
                value.setFilters(new InputFilter[]{new InputFilterMinMax("0", "100")});
                measurement.setText(R.string.unit_type_beta);
            }

            if (data.getCount() != 0) {
                getSupportActionBar().setTitle(R.string.edit_porig);
                EditText name = (EditText) findViewById(R.id.new_porig_name);
                name.setText(data.getString(data.getColumnIndex("name")));
                // Gamma is shown with 2 decimals and other types with 3, matching the rounding in
                // saveNewPorig; the replace undoes a locale decimal comma so Double.parseDouble in
                // filterValue can read the text, e.g. dose 1.5 formats to "1,500" in such a locale
                // and becomes "1.500".
                value.setText(
                        String.format(porogu_po.equals("gamma") ? "%.2f" : "%.3f", data.getDouble(data.getColumnIndex("doze_value")))
                                .replace(',', '.'));

                vibrationSwitch.setChecked((data.getInt(data.getColumnIndex("vibration_on")) == 1));
                soundSwitch.setChecked((data.getInt(data.getColumnIndex("sound_on")) == 1));

                // Visibility is also set explicitly, because the switch listener only runs when
                // setChecked actually changes the state.
                final CheckBox soundContinuous = (CheckBox) findViewById(R.id.sound_continuous);
                soundContinuous.setChecked((data.getInt(data.getColumnIndex("sound_continuous")) == 1));
                soundContinuous.setVisibility(soundSwitch.isChecked() ? View.VISIBLE : View.GONE);

                final CheckBox vibrationContinuous = (CheckBox) findViewById(R.id.vibration_continuous);
                vibrationContinuous.setChecked((data.getInt(data.getColumnIndex("vibration_continuous")) == 1));
                vibrationContinuous.setVisibility(vibrationSwitch.isChecked() ? View.VISIBLE : View.GONE);
            } else {
                getSupportActionBar().setTitle(R.string.create_new_porig);
            }
            // The cursor and connection are closed once the form is filled; later saves open a
            // fresh connection.
            data.close();
            poroguControl.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.save_item:
                // Saving and closing happen only when validation passes; on failure a toast is
                // shown and the user stays on the form.
                if (filterValue()) {
                    saveNewPorig();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Get values from views and save in current object. Validate user data.
     *
     * @return true, if data valid
     */
    private boolean filterValue() {
        EditText Editname = (EditText) findViewById(R.id.new_porig_name);
        EditText value = (EditText) findViewById(R.id.new_porig_value);
        TextView measurement = (TextView) findViewById(R.id.new_porig_measurement);
        CheckBox vibration = (CheckBox) findViewById(R.id.new_porig_vidration);
        CheckBox sound = (CheckBox) findViewById(R.id.new_porig_sound);
        CheckBox soundContinuous = (CheckBox) findViewById(R.id.sound_continuous);
        CheckBox vibrationContinuous = (CheckBox) findViewById(R.id.vibration_continuous);

        // Empty text and a value parsing to zero are both rejected, e.g. "0.000" parses to 0 and
        // fails here.
        if (value.getText().toString().equals("") || Double.parseDouble(value.getText().toString()) == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.value_equals_null, Toast.LENGTH_SHORT);
            toast.show();
            poroguControl.close();
            return false;
        }

        name = Editname.getText().toString();
        doze_value = Double.parseDouble(value.getText().toString());
        doze_measurement = measurement.getText().toString();
        vibration_on = vibration.isChecked();
        sound_on = sound.isChecked();
        // Continuous flags are forced off while their main alert is off, so a hidden but still
        // checked box is not saved.
        sound_continuous = sound_on ? soundContinuous.isChecked() : false;
        vibration_continuous = vibration_on ? vibrationContinuous.isChecked() : false;

        poroguControl = new PoroguControl(this);
        poroguControl.open();
        // The lookup is given the edited id, the value and the type; any returned row counts as a
        // duplicate and blocks the save.
        data = poroguControl.issetValue(id, doze_value, new String[]{porogu_po});
        if (data.getCount() > 0) {
            data.close();
            poroguControl.close();
            Toast toast = Toast.makeText(getApplicationContext(), R.string.value_isset, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        data.close();
        poroguControl.close();
        return true;
    }

    /**
     * Save current object to database
     */
    private void saveNewPorig() {
        poroguControl = new PoroguControl(this);
        poroguControl.open();

        // Gamma is stored with 2 decimal digits, other types with 3
        if (porogu_po.equals("gamma")) {
            // For example gamma 0.125 becomes 12.5, rounds to 13 and is stored as 0.13; dose
            // 1.2346 becomes 1234.6, rounds to 1235 and is stored as 1.235.
            doze_value = (double) Math.round(doze_value * 100);
            doze_value = doze_value / 100;
        } else {
            doze_value = (double) Math.round(doze_value * 1000);
            doze_value = doze_value / 1000;
        }

        // With an id the existing row is updated without passing unit or type; otherwise a new row
        // is added with the unit text and type.
        if (id != null) {
            poroguControl.updateItem(id, name, doze_value, sound_on, vibration_on, sound_continuous, vibration_continuous);
        } else if (porogu_po != null) {
            poroguControl.addItem(name, doze_value, doze_measurement, sound_on, vibration_on, porogu_po, sound_continuous, vibration_continuous);
        }
        poroguControl.close();

        // Raises only the saved type's flag; the others keep any pending reload.
        ReceivedInfo receivedInfo = ReceivedInfo.getInstance(getApplicationContext());
        receivedInfo.doseThresholdChanged |= porogu_po.equals("dose");
        receivedInfo.gammaThresholdChanged |= porogu_po.equals("gamma");
        receivedInfo.betaThresholdChanged |= porogu_po.equals("beta");
    }
}
