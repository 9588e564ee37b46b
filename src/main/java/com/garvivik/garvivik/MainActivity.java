/*
 * Connects to one fixed Bluetooth device over an RFCOMM socket and sends it six-byte command
 * frames from button handlers, inside a drawer-navigation screen. onCreate sets up navigation,
 * asks the user to turn Bluetooth on, then starts a background connect. The reconnect menu item
 * runs close-then-connect again, and onDestroy closes the socket. Each onClick handler picks an
 * address pair, either a panel byte from idPanel for the spinner's selected position or a fixed
 * pair, and passes it to send with a command byte and a value. bluetoothSocket is written by the
 * connect thread and read by send, which does nothing until a connect attempt has created it.
 */
package com.garvivik.garvivik;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity
{
    private static final String PREF_NAME = "row";
    /**
     * Built in onCreate and read again in onSupportNavigateUp, so the four drawer destinations
     * show the drawer icon rather than an up arrow.
     */
    private AppBarConfiguration mAppBarConfiguration;
	
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothSocket bluetoothSocket;
	public BluetoothDevice bluetoothDevice;
	
	SharedPreferences.Editor prefEditor;
	SharedPreferences settings;
	
	/**
	 * Maps a spinner position to a panel address byte: positions 0 to 3 give 0x11, 0x12, 0x21 and
	 * 0x22.
	 */
	int [] arrayPanel = {0x11, 0x12, 0x21, 0x22};
	/**
	 * Press counters for onClickPowerOff and onClickSource. They start at 0 for each new activity
	 * instance.
	 */
	int power = 0;
	int source = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, 
				R.id.nav_coloradjust,
                R.id.nav_tools, 
			    R.id.nav_set
                )
                .setDrawerLayout(drawer)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
		// ask the user to turn Bluetooth on
		// startActivityForResult returns at once, so the adapter may still be off when connectBT
		// runs below. In that case the user gets only the toast and must use the reconnect menu
		// item.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The target is a single hard-coded hardware address, so this activity only ever talks to
		// that one remote device.
		bluetoothDevice = bluetoothAdapter.getRemoteDevice("00:19:86:00:1D:8C");
		closeSocket();
		// Returns at once; the connect itself runs on its own thread, and success or failure is
		// reported later by toast.
		connectBT();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Hands up navigation to the nav controller first and falls back to the default behaviour
        // only when it has nothing to pop.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the link so the socket is not left open after the activity goes away.
		closeSocket();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			case R.id.action_reconnect:
				// Closing first drops any old link before a new socket replaces the field.
				closeSocket();
				connectBT();
				return true;
		}
	}		
	
	public void closeSocket(){
		try
		{
			if(bluetoothSocket != null){
				bluetoothSocket.close();
				// Runs only after an existing socket was closed. The callers other than onDestroy call
				// connectBT straight after, so this pause comes before every reconnect.
				Thread.sleep(200);
			}
		}catch(IOException i){
			Log.e("Bluetooth", String.valueOf(i.getMessage()));
		}catch(InterruptedException ie){
			Log.e("BLUETOOTH", String.valueOf(ie.getMessage()));
		}
	}
	
	public void connectBT(){
		
		// With Bluetooth off, the only result is this toast and no thread is started, so the user
		// must turn it on and reconnect.
		if(!bluetoothAdapter.isEnabled()){
			Toast.makeText(getApplicationContext(),"Не подключен Bluetooth",Toast.LENGTH_SHORT).show();
		}else new Thread(() -> {
			try{
				// RFCOMM channel 1 is opened directly through the hidden createRfcommSocket method
				Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
				bluetoothSocket = (BluetoothSocket)m.invoke(bluetoothDevice, 1);
				// connect() blocks the calling thread, here its own thread, until it connects or
				// throws.
				bluetoothSocket.connect();
				// Toasts need a thread with a Looper, which this worker thread lacks, so each
				// message is posted to the UI thread.
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Подключено к GARVIVIK BT", Toast.LENGTH_SHORT).show());
				}catch(IOException i){
				Log.d("BLUETOOTH", String.valueOf(i.getMessage()));			
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Не удалось подключиться к устройству", Toast.LENGTH_LONG).show());
				}catch(SecurityException se){
				Log.d("BLUETOOTH", String.valueOf(se.getMessage()));			
				}catch(NoSuchMethodException nse){
				Log.d("BLUETOOTH", String.valueOf(nse.getMessage()));				
				}catch(IllegalArgumentException iae){
				Log.d("BLUETOOTH", String.valueOf(iae.getMessage()));				
				}catch(IllegalAccessException ise){
				Log.d("BLUETOOTH", String.valueOf(ise.getMessage()));				
				}catch(InvocationTargetException ite){
				Log.d("BLUETOOTH", String.valueOf(ite.getMessage()));				
				}
			}).start();
	}
	
	public void send(int destin, int sourc, int type, int data){
		// Stays null until a connect attempt has created a socket, and until then clicks send
		// nothing and show no message.
		if(bluetoothSocket == null) return;
		try{
			// Each byte goes out in its own write. If one write throws, the rest of the frame is
			// skipped and the device may get a partial frame.
			OutputStream outStream = bluetoothSocket.getOutputStream();
			// frame: start byte, two address bytes, command, value, end byte
			outStream.write(0xd5);
			// OutputStream.write(int) sends only the low 8 bits, so larger values, such as some
			// digitsToAddress results, are cut to a byte.
			outStream.write(destin);
			outStream.write(sourc);
			outStream.write(type);
			outStream.write(data);
			outStream.write(0xaa);			
		}catch(IOException i){
		Log.d("BLUETOOTH", String.valueOf(i.getMessage()));
		}
	}
	
	public int idPanel(int value)
	{
		// Any position outside 0 to 3 throws ArrayIndexOutOfBoundsException, and no click handler
		// catches it. That includes -1, which a spinner returns when nothing is selected.
		return arrayPanel[value];
	}
	
    /**
     * Splits a decimal number into a bit-shifted address byte. With highDigits true the hundreds
     * and thousands digits are used, otherwise the last two digits. The units digit d becomes a
     * shift of d+4 and the tens digit multiplies it. For example, 1203 with highDigits true gives
     * 12, so (1 << 6) * 1 = 0x40. With highDigits false it gives 03, so (1 << 7) * 0 = 0.
     */
    public int digitsToAddress(int value, boolean highDigits)
	{
		if(highDigits) value/=100;
		
		// Keeps two decimal digits. For example, 45 with highDigits false stays 45, giving (1 <<
		// 9) * 4 = 2048, which send then cuts to its low byte 0.
		value%=100;
		return (1 << ((value%10)+4))*(value/10);
	}
	
	public void onClickPowerOff(View view){
		// The value alternates with each press: 0, then 1, then 0 again.
		send(0x00, 0xff, 0x10, power++%2);
	}

	public void onClickSource(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		// The value cycles 0 to 5 with one counter shared by all panels, so switching panels
		// continues the sequence rather than restarting it.
		send(idPanel(id), idPanel(id), 0x20, source++%6);
	}

	public void onClickUp(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x24, 0x01);
	}

	public void onClickDown(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x25, 0x01);
	}
	
	public void onClickLeft(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x26, 0x01);
	}
	
	public void onClickRight(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x27, 0x01);
	}

	public void onClickMenu(View view){
		Spinner idPan = findViewById(R.id.idPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x23, 0x01);
	}
	
	public void onClickBrightness_plus(View view){
		// The brightness, contrast, saturation and sharpness handlers read spinnerIDPanel, not
		// idPanel. A plus handler sends value 1 and a minus handler sends value 0 with the same
		// command byte.
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x31, 0x01);
	}
	
	public void onClickBrightness_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x31, 0x00);
	}

	public void onClickContrast_plus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x30, 0x01);
	}
	
	public void onClickContrast_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x30, 0x00);
	}
	
	public void onClickSaturation_plus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x32, 0x01);
	}
	
	public void onClickSaturation_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x32, 0x00);
	}
	
	public void onClickSharpness_plus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x33, 0x01);
	}
	
	public void onClickSharpness_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDPanel);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0x33, 0x00);
	}
	
	public void onClickADC_offset_red_plus(View view){
		// The ADC offset handlers read the panel from spinnerIDColor and send 1 for plus, 0 for
		// minus.
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb0, 0x01);
	}
	
	public void onClickADC_offset_red_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb0, 0x00);
	}
	
	public void onClickADC_offset_green_plus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb1, 0x01);
	}

	public void onClickADC_offset_green_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb1, 0x00);
	}

	public void onClickADC_offset_blue_plus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb2, 0x01);
	}
	
	public void onClickADC_offset_blue_minus(View view){
		Spinner idPan = findViewById(R.id.spinnerIDColor);
		int id = idPan.getSelectedItemPosition();
		
		send(idPanel(id), idPanel(id), 0xb2, 0x00);
	}

	public void onClickADC_gain_red_plus(View view){
		// From here on, the gain and white-balance handlers take no spinner input and always use
		// the fixed address pair 0x00, 0xff.
		send(0x00, 0xff, 0xb3, 0x01);
	}
	
	public void onClickADC_gain_red_minus(View view){
		send(0x00, 0xff, 0xb3, 0x00);
	}
	
	public void onClickADC_gain_green_plus(View view){
		send(0x00, 0xff, 0xb4, 0x01);
	}
	
	public void onClickADC_gain_green_minus(View view){
		send(0x00, 0xff, 0xb4, 0x00);
	}
	
	public void onClickADC_gain_blue_plus(View view){
		send(0x00, 0xff, 0xb5, 0x01);
	}
	
	public void onClickADC_gain_blue_minus(View view){
		send(0x00, 0xff, 0xb5, 0x00);
	}

	public void onClickWBO_red_plus(View view){
		send(0x00, 0xff, 0xb6, 0x01);
	}
	
	public void onClickWBO_red_minus(View view){
		send(0x00, 0xff, 0xb6, 0x00);
	}
	
	public void onClickWBO_green_plus(View view){
		send(0x00, 0xff, 0xb7, 0x01);
	}
	
	public void onClickWBO_green_minus(View view){
		send(0x00, 0xff, 0xb7, 0x00);
	}
	
	public void onClickWBO_blue_plus(View view){
		send(0x00, 0xff, 0xb8, 0x01);
	}
	
	public void onClickWBO_blue_minus(View view){
		send(0x00, 0xff, 0xb8, 0x00);
	}

	public void onClickWBG_red_plus(View view){
		send(0x00, 0xff, 0xb9, 0x01);
	}
	
	public void onClickWBG_red_minus(View view){
		send(0x00, 0xff, 0xb9, 0x00);
	}
	
	public void onClickWBG_green_plus(View view){
		send(0x00, 0xff, 0xba, 0x01);
	}
	
	public void onClickWBG_green_minus(View view){
		send(0x00, 0xff, 0xba, 0x00);
	}
	
	public void onClickWBG_blue_plus(View view){
		send(0x00, 0xff, 0xbb, 0x01);
	}
	
	public void onClickWBG_blue_minus(View view){
		send(0x00, 0xff, 0xbb, 0x00);
	}
	
	/******MENU "SET"****************/
	public void onClickGenerate(View view){
		// Sends command 0x28 with value 3 to the fixed pair 0x00, 0xff.
		send(0x00, 0xff, 0x28, 0x03);
	}
	
	public void onClickSetPosition(View view){
		EditText field = findViewById(R.id.editID);
		// parseInt throws NumberFormatException on empty or non-digit text, and then nothing is sent.
		int idp;
		try{
			idp = Integer.parseInt(field.getText().toString());
		}catch(NumberFormatException nfe){
			return;
		}
		
		Spinner idPan = findViewById(R.id.spinnerAddressPanels);
		int id = idPan.getSelectedItemPosition();
		// For text "1203" and spinner position 2, this sends the bytes d5 ff 40 00 21 aa.
		// digitsToAddress gives 0x40 for the high digits and 0 for the low ones, and idPanel(2) is
		// 0x21.
		send(0xff, digitsToAddress(idp, true), digitsToAddress(idp, false), idPanel(id));
	}
	
	public void onClickSetInput(View view){
		Spinner idPan = findViewById(R.id.spinnerSetPanel);
		int id = idPan.getSelectedItemPosition();
		Spinner idSource = findViewById(R.id.spinnerSetSource);
		// This local variable hides the source field, so the press counter used by onClickSource
		// is neither read nor changed here.
		int source = idSource.getSelectedItemPosition();
		
		// Three frames go out in this order: one to the fixed pair 0x11, 0x22, then one to the
		// chosen panel, then one carrying the chosen source position as its value.
		send(0x11, 0x22, 0x28, 0x02);
		send(idPanel(id), idPanel(id), 0x28, 0x01);
		send(0x11, 0x22, 0x20, source);
	}
}
