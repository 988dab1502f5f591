/*
 * Lists the thresholds of one kind ("dose", "gamma" or "beta"), chosen by the "porogu_po" intent
 * extra and read through PoroguControl. onStart opens the control, fetches a cursor for that kind,
 * fills a fresh adapter with each row's id, and closes the control. The cursor is kept in a field
 * so the adapter's getView can read the name and value by position. A tap opens AddNewOrEditPorig
 * with the row id and kind, and the menu's save item opens it with only the kind. A long press
 * asks for confirmation, deletes the row, sets the matching changed flag on ReceivedInfo and calls
 * onStart again to reload.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

public class Porogu extends SherlockListActivity {
	/**
	 * Cursor from the latest fetch. It is closed before being replaced and again in onDestroy.
	 */
	private Cursor data;
	/**
	 * Kind key taken from the intent. It also chooses the decimal places in getView and is passed
	 * on to the editor.
	 */
	private String porogu_po;
	/**
	 * Unit label appended after each value in a row.
	 */
	private String measurement;
	private CustomAdapter mAdapter;
	
	private PoroguControl poroguControl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.list_view_fragment);

    }
	
	@Override
    protected void onStart() {
        super.onStart();
        
        // A new adapter on every onStart means a reload after a delete does not append the ids a
        // second time.
        mAdapter = new CustomAdapter();
        poroguControl = new PoroguControl(this);
        
        poroguControl.open();
        // Without extras the list is not filled and no long-press listener is set, but the control
        // is still opened and closed.
        if(getIntent().getExtras() != null){
            porogu_po = getIntent().getExtras().getString("porogu_po");
        	
            // Only these three kinds set the title and unit. Any other value leaves them as they
            // were.
            if(porogu_po.equals("dose")){
            	getSupportActionBar().setTitle(R.string.DE_thresholds);
            	measurement = getString(R.string.unit_type_dose);
            }
            else if(porogu_po.equals("gamma")){
            	getSupportActionBar().setTitle(R.string.DER_thresholds);
            	measurement = getString(R.string.unit_type_gamma_micro);
            }
            else if(porogu_po.equals("beta")){
            	getSupportActionBar().setTitle(R.string.PSCHPB_thresholds);
            	measurement = getString(R.string.unit_type_beta);
            }
            
            // Needed because onStart also runs again as the reload after a delete.
            if (data != null) data.close();
            data = poroguControl.fetchItems(porogu_po);
        	data.moveToFirst();
        	while (!data.isAfterLast()) {
        		// Ids are added in cursor order, so adapter position n matches cursor position n.
        		// onListItemClick, the delete listener and getView all rely on that.
        		mAdapter.addItem(""+data.getInt(data.getColumnIndex("id")));
            	data.moveToNext();
        	}
            
            setListAdapter(mAdapter);
        	
        	ListView lv = getListView();
        	lv.setOnItemLongClickListener(deleteListener);
        	
        }
        
        poroguControl.close();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (data != null) data.close();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent edit = new Intent(Porogu.this, AddNewOrEditPorig.class);  
		// The clicked position indexes the adapter's id list, so the editor receives that row's id
		// as a string.
		edit.putExtra("id", mAdapter.mData.get(position).toString());
		edit.putExtra("porogu_po", porogu_po);
		startActivity(edit);  
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if (item.getItemId() == R.id.save_item) {
        	Intent add_new_porig = new Intent(Porogu.this, AddNewOrEditPorig.class);
        	add_new_porig.putExtra("porogu_po", porogu_po);
        	startActivity(add_new_porig);
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Returning true consumes the long press, so the normal item click does not also fire.
     */
    private AdapterView.OnItemLongClickListener deleteListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, final int pos, long id) {
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(Porogu.this);
        	alertDialog.setTitle(R.string.delete_row);
        	alertDialog.setMessage(R.string.delete_row_message);
        	alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		poroguControl.open();
            		// pos is the position captured at the long press, read through the same id
            		// list as a tap.
            		poroguControl.deleteRow(mAdapter.mData.get(pos).toString());
                	poroguControl.close();
                	
                	// Only the flag for the current kind is set; the other two flags stay
                	// untouched.
                	ReceivedInfo rec = ReceivedInfo.getInstance(getApplicationContext());
                	
                	if(porogu_po.equals("dose")){
            			rec.doseThresholdChanged = true;
            		}
            		else if(porogu_po.equals("gamma")){
            			rec.gammaThresholdChanged = true;
            		}
            		else if(porogu_po.equals("beta")){
            			rec.betaThresholdChanged = true;
            			
            		}
                	
            		// reload the list
            		onStart();
            	}
            });
            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
            	}
            });
            alertDialog.show();
            
            return true;
        }
    };
	
	
	
	/**
	 * Draws every row from the shared cursor instead of from the stored ids, reusing recycled
	 * views through a TableHelper view holder kept in the view's tag.
	 */
	private class CustomAdapter extends CustomTableAdapter {
        private LayoutInflater mInflater;
        public CustomAdapter() {
            super();
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getItemViewType(int position) {
            // Always 1, so every row uses the same layout from TableHelper.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {      
            TableHelper.ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new TableHelper.ViewHolder();
                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);
                convertView.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder)convertView.getTag();
            }

            // If the cursor cannot move to the position, the view is returned with whatever text
            // it already held.
            if(Porogu.this.data.moveToPosition(position)){
            	holder.mainText.setText(Porogu.this.data.getString(Porogu.this.data.getColumnIndex("name")));
                // Gamma shows two decimals and the other kinds three: 0.1234 becomes "0.12 unit"
                // or "0.123 unit". String.format uses the default locale, so the separator may be
                // a comma.
                String format_f3 = Porogu.this.porogu_po.equals("gamma") ? "%.2f %s" : "%.3f %s";
                holder.mainValueText.setText(String.format(format_f3, data.getDouble(data.getColumnIndex("doze_value")), measurement));
            }
            
            return convertView;
        }
    }
}
