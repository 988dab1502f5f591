/*
 * Shows a Google map for radiation measurements. It tracks the live GPS position with a bubble
 * holding the latest reading, shows saved points or whole tracks loaded from the database, and
 * draws the track that is being recorded. Saved data comes in through the public showPoint
 * overloads. Each call puts a point in pointsInfo and adds a marker titled with the point ID. The
 * call flagged isLast folds the batch into a MapTrack in trackList and moves the camera. Lines,
 * direction arrows and gap counters come from drawTrackAdditions, which buffers locations until
 * the last one of a run. Broadcast receivers react to GPS and recording-track changes, and a
 * one-second timer refreshes the position bubble from the shared ReceivedInfo.
 */
package com.lordalin.apps.gsecotest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementData;
import com.lordalin.apps.gsecotest.dbhelper.PointData;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackData;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.maplocalle.MapExportManager;
import com.lordalin.apps.gsecotest.maplocalle.MapPoint;
import com.lordalin.apps.gsecotest.maplocalle.MapTrack;
import com.lordalin.apps.gsecotest.maplocalle.PointInfoActivity;
import com.lordalin.apps.gsecotest.maplocalle.TrackPointInfoActivity;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.views.ExportKMZDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener so the long-press animation overlay can swallow the touch and restore
 * map gestures when the finger lifts.
 */
public class MapFragmentAPI2 extends SherlockFragment implements
		OnTouchListener 
{
	public final String TAG = "mapFragment";
	/**
	 * Set once the GPS-disabled alert has been shown. It is saved and restored with the instance
	 * state, so recreating the fragment does not ask again.
	 */
	private boolean isGPSask = false;
	/**
	 * True after a fix arrives. It is cleared when GPS goes out of service or is off, and
	 * drawCurrentLocationMarker needs it to be true.
	 */
	private boolean isCoordsDetected = false;
	/**
	 * Switched between NORMAL and HYBRID by the satellite button and kept across recreation
	 * through the saved state.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * Request code passed to the Play services error dialog in onResume.
	 */
	final int RQS_GooglePlayServices = 1;

	
	
	/**
	 * Stays null, as do map and settings, when Play services are unavailable at view creation.
	 */
	private SupportMapFragment supportFragment;
	private GoogleMap map;
	private UiSettings settings;
	private ImageButton deleteMarkersButton;
	private ImageButton deleteLinesButton;
	private ImageButton exportKMZButton;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Last known GPS fix, refreshed by checkConnection. drawCurrentLocationMarker places the
	 * position marker from this field, not from a listener argument.
	 */
	private Location location;
	
	/**
	 * Bubble view returned by the info window adapter for the current-position marker. Its labels
	 * are rewritten in place every second.
	 */
	private View currentLocationView;
	
	private TextView valueLabel;
	private TextView unitTypeLabel;
	private TextView statisticalError;
	private TextView statisticalErrorTitle;
	private TextView pointLimit;
	private TextView pointLimitTitle;
	private Marker currentPosMarker;

	private ReceivedInfo receivedInfo;
	
	/**
	 * Scratch corners for the camera bounds. They are reassigned by setBounds, showInfo and
	 * setBoundsRecTrack before each camera move.
	 */
	private LatLng southWestBound;
	private LatLng northEastBound;
	
	private RelativeLayout animLayout;
	private ImageView animImage;
	private AnimationDrawable anim;
	
	/**
	 * Staging list for the showPoint batch in progress, emptied once the batch becomes a MapTrack.
	 * createExportDialog reuses it as the export list in points mode.
	 */
	private ArrayList<MapPoint> pointsInfo;
	/**
	 * Sliding window of recording-track points still needed to draw the next segment. It holds the
	 * last located point plus any following points without coordinates.
	 */
	private ArrayList<MapPoint> recPointsInfo;
	/**
	 * Markers of saved points, each titled with its point ID as a string. getShowedMarker and
	 * deleteMarker match on that title.
	 */
	private ArrayList<Marker> markerList;
	/**
	 * One MapTrack per shown batch or track. The info window adapter, export, bounds and redraws
	 * all read their points from it.
	 */
	private ArrayList<MapTrack> trackList;
	
	/**
	 * Markers of the recording track, kept apart so they can be cleared and rebuilt without
	 * touching saved tracks.
	 */
	private ArrayList<Marker> recTrackMarkers;
	
	/**
	 * Buffer that drawTrackAdditions fills one location per call and empties when a call flagged
	 * isLast has drawn it.
	 */
	private ArrayList<Location> locationList;
	private ArrayList<Polyline> polyLineList; 
	private ArrayList<Marker> arrowList;

	/**
	 * Counter bubbles that drawPointCount places midway along segments that bridge points without
	 * coordinates.
	 */
	private ArrayList<Marker> nullPointsMarkerList; 
	/**
	 * Set when the first buffered location is 0,0, so the track starts without coordinates and
	 * needs a start arrow at its first located point.
	 */
	private boolean firstNullCoord = false;
	private boolean lastNullCoord = false;
	/**
	 * Set when a recording begins with a point lacking coordinates. sendNewPoints uses it to draw
	 * the start arrow and then redraws all lines once.
	 */
	private boolean firstRecNullCoord = false;
	
	private boolean isTrackShowed = false;
	private boolean isLineShowed = true;
	private boolean isPointsShowed = false;
	/**
	 * Last tinted arrow bitmap built by getBitmap; each call replaces it.
	 */
	private Bitmap arrow;
	/**
	 * Bearing of the most recent arrow, reused to rotate the start and end arrows, which have no
	 * neighbour of their own to measure against.
	 */
	private double lastKnownAngle = 0;
	/**
	 * Point whose info window should reopen after a track is shown or restored. Zero means fit the
	 * whole view instead.
	 */
	private int showedPointID = 0;

	/**
	 * Number of consecutive recording points without coordinates since the last located one, saved
	 * so the gap survives recreation.
	 */
	private int nullPointsCount = 0;
	
	/**
	 * Request code for the point info screens. Those are started from the host activity, so the
	 * result reaches the activity.
	 */
	public static final int MAP_POINT_INFO_RESULT = 10;
	public static final int DELETE_MARKER_CODE = 11;
	
	/**
	 * Intent actions the two receivers below filter on.
	 */
	public final static String GPS_CHANGED = "gps_changed";
	public final static String TRACK_CHANGED = "track_was_changed";
	public final static String TRACK_CHANGED_ON = "track_was_started";
	public final static String TRACK_CHANGED_OFF = "track_was_closed";
	
	/**
	 * Static, so each new fragment instance overwrites the receivers registered by the previous
	 * one.
	 */
	private static GPSMessageReceiver gpsMsgHandler;
	private static TrackMessageReceiver trackMsgHandler;
	
	/**
	 * True while a track is being recorded. It is set by the start broadcast or on restore when
	 * SettingsSupport reports a non-zero track ID.
	 */
	private boolean isShowCurrentTrack = false;
	private Timer refreshTimer;
	
	/**
	 * Same numbers as the provider status codes the location listener receives in onStatusChanged.
	 */
	public final static int OUT_OF_SERVICE = 0;
	public final static int TEMPORARILY_UNAVAILABLE = 1;
	public final static int AVAILABLE = 2;
	
	/**
	 * A public no-argument constructor lets the framework recreate the fragment after process or
	 * configuration changes.
	 */
	public MapFragmentAPI2()
	{

	}
	
	

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registration needs an attached activity, which onCreate has; onDestroy undoes both
		// registrations.
		registerTrackMsgHandler();
		registerGPSMsgHandler();
		// Only GPS-prompt state and map type are read here; the drawn content is restored later in
		// onActivityCreated.
		if (savedInstanceState != null)
		{
			isGPSask = savedInstanceState.getBoolean("isGPSask");
			mapType = savedInstanceState.getInt("mapType");
		}

	}
	/*
	 * Clears the background of every SurfaceView inside the given group.
	 */
	private void setMapTransparent(ViewGroup group)
	{
	    int childCount = group.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        View child = group.getChildAt(i);

	        if (child instanceof ViewGroup)
	        {
	            setMapTransparent((ViewGroup) child);
	        }
	        else if (child instanceof SurfaceView)
	        {
	            child.setBackgroundColor(Color.TRANSPARENT);
	        }
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		// Shared singleton: the location listener writes coordinates into it and the refresh timer
		// reads readings from it.
		receivedInfo = ReceivedInfo.getInstance(getActivity().getApplicationContext());

		View view = inflater.inflate(R.layout.map_fragment_api_2, container, false);
		
		setMapTransparent((ViewGroup) view);
		
		// The bubble is built before any marker exists, so the info window adapter and the timer
		// always find its labels.
		getViewForCurrentLocationMarker();
		
		pointsInfo = new ArrayList<MapPoint>();
		recPointsInfo = new ArrayList<MapPoint>();
		markerList = new ArrayList<Marker>();
		locationList = new ArrayList<Location>();
		polyLineList = new ArrayList<Polyline>();
		arrowList = new ArrayList<Marker>();
		nullPointsMarkerList = new ArrayList<Marker>();
		
		recTrackMarkers = new ArrayList<Marker>();
		
		trackList = new ArrayList<MapTrack>();
		
		animLayout = (RelativeLayout) view.findViewById(R.id.anim_layout);
		// The overlay starts visible and covers the map until a touch on it ends with ACTION_UP,
		// which calls stopAnimation.
		animLayout.setVisibility(View.VISIBLE);
		animImage = (ImageView) view.findViewById(R.id.map_anim);
		
		animLayout.setOnTouchListener(this);
		animImage.setOnTouchListener(this);
		
		
		// When Play services are missing, only the dialog is shown. The map, settings,
		// locationManager, locationListener and refresh timer below are never set up and stay
		// null.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if(resultCode != ConnectionResult.SUCCESS)
		{
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString( R.string.error_getting_maps));
			builder.setCancelable(true);
			builder.setPositiveButton("OK", null);
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
		else
		{
			// The map fragment is looked up by ID in the fragment manager, not through the
			// inflated view.
			supportFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mappp);
			map = supportFragment.getMap();
			settings = map.getUiSettings();
			settings.setAllGesturesEnabled(true);
			settings.setCompassEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			map.setMapType(mapType);
			

			// A long press turns the pressed LatLng into screen pixels and centres the animation
			// image there. It then turns off map gestures and plays the swipe animation; onTouch
			// reverses this on ACTION_UP.
			map.setOnMapLongClickListener(new OnMapLongClickListener() 
			{
				
				@Override
				public void onMapLongClick(LatLng arg0) 
				{
					animImage.setBackgroundResource(R.drawable.map_anim1);
					
					Point p = map.getProjection().toScreenLocation(arg0);
				    int left = p.x;
				    int top = p.y;
				    
					//get screen size
					 DisplayMetrics displaymetrics = new DisplayMetrics();
					 getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					 int height = displaymetrics.heightPixels;
					 int width = displaymetrics.widthPixels;
					 
					 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						
					//set left top margin
					if(left>width/2)
					{
						layoutParams.leftMargin = left - animImage.getWidth()/2;
						layoutParams.rightMargin = -1*(left - animImage.getWidth()/2);
					}
					else if(left<width/2)
					{
						layoutParams.leftMargin = left - animImage.getWidth()/2;
						layoutParams.rightMargin = -1*(left - animImage.getWidth()/2);
					}
					// The vertical margins follow the same rule. A press at exactly height/2
					// leaves the top margin at 0.
					if(top>height/2)
					{
						layoutParams.topMargin = top - animImage.getHeight()/2;
						layoutParams.bottomMargin = -1*(top - animImage.getHeight()/2);
					}
					else if(top<height/2)
					{
						layoutParams.topMargin = top - animImage.getHeight()/2;
						layoutParams.bottomMargin = -1*(top - animImage.getHeight()/2);
					}
						
					animImage.setLayoutParams(layoutParams);
					
					setAllGestures(false);
					showAnimation();		
					
				}
			});
			
			
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
			{
				@Override
				public View getInfoWindow(Marker arg0) 
				{
					// The position marker always gets the live bubble. Other markers are
					// identified by their title, which holds a point ID.
					if(arg0.equals(currentPosMarker))
						return currentLocationView;
					else
					{
						View view = null;
						// Untitled markers, such as arrows and counter bubbles, end with null from
						// both adapter methods.
						if(arg0.getTitle()!=null)
						{
							view = new View(getActivity());
							// Points shown from trackList are answered from memory, without a
							// database query.
							MapPoint mapPoint = getPointInfo(Integer.parseInt(arg0.getTitle()));
							if(mapPoint!=null)
							{
								view = createPointInfoView(mapPoint );
								// Opening any other point clears the remembered point, so saved
								// state will not reopen a stale window.
								if(showedPointID != Integer.parseInt(arg0.getTitle()))
									showedPointID = 0;
								return view;
							}
							
							// Recording-track points are not in trackList, so the point row and
							// its last measurement are read from the database.
							PointDataControl pointController = new PointDataControl(getActivity());
							pointController.open();
							Cursor pointData = pointController.fetchItems(Integer.parseInt(arg0.getTitle()));
							pointData.moveToFirst();
							
							MeasurementControl measController = new MeasurementControl(getActivity());
							measController.open();
							MeasurementData measData = measController .getLastMeasurement( 
									Integer.parseInt(arg0.getTitle()));
							
							view = createPointInfoView(getMapPoint( pointData, measData));
							measController.close();
							pointController.close();
							if(view!=null)
								return view;
						}
						return null;
					}
				}
				
				@Override
				public View getInfoContents(Marker arg0) 
				{
					return null;
				}
			});
			
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
			{
				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					if(marker.getTitle()!=null)
					{
						// During a recording only its own markers are track points; listed points stay points.
						if(isTrackShowed  || (isShowCurrentTrack && recTrackMarkers.contains(marker)))
						{
							// The title is parsed back into the point ID that the detail screen
							// loads.
							Intent trackPointInfo = new Intent(getActivity(), TrackPointInfoActivity.class);
							trackPointInfo.putExtra("pointID", Integer.parseInt(marker.getTitle()));
							getActivity().startActivityForResult(trackPointInfo, MAP_POINT_INFO_RESULT);
						}
						else
							if(isPointsShowed)
							{
								Intent pointInfo = new Intent(getActivity(), PointInfoActivity.class);
								pointInfo.putExtra("pointID", Integer.parseInt(marker.getTitle()));
								getActivity().startActivityForResult(pointInfo, MAP_POINT_INFO_RESULT);
								
							}
					}
					
				}
			});
			
			
			ImageButton satellite = (ImageButton) view.findViewById(R.id.satellite);
			satellite.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Toggles between plain and hybrid, and stores the choice in mapType so
					// onSaveInstanceState keeps it.
					if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
					{
						mapType = GoogleMap.MAP_TYPE_HYBRID;
						map.setMapType(mapType);
					}
					else
					{
						mapType = GoogleMap.MAP_TYPE_NORMAL;
						map.setMapType(mapType);
					}
					
				}
			});
			
			
			ImageButton currentLocationButton = (ImageButton) view.findViewById(R.id.current_location_button);
			currentLocationButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					showCurrentLocationForced();
					
				}
			});
			
			deleteMarkersButton = (ImageButton) view.findViewById(R.id.delete_all_markers);
			deleteMarkersButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					deleteAllMarkers();
				}
			});
			
					deleteLinesButton = (ImageButton) view.findViewById(R.id.delete_all_lines);
					deleteLinesButton.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							setLinesVisible();
							
						}
					});
			
			exportKMZButton = (ImageButton) view.findViewById(R.id.export_kmz);
			exportKMZButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					createExportDialog();
					
				}
			});
					
				    // The listener is only built here; checkConnection registers it, and only when
				    // GPS is on.
				    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					locationListener = new LocationListener() 
					{
						@Override
						public void onStatusChanged(String provider, int status,
								Bundle extras) 
						{
							// Only OUT_OF_SERVICE is handled. Writing 0,0 follows the rule used
							// across this class that zero coordinates mean no position.
							switch(status)
							{
								case OUT_OF_SERVICE:
								{
									receivedInfo.coordsLatitude = 0.0;
									receivedInfo.coordsLongitude = 0.0;
									isCoordsDetected = false;
									if(currentPosMarker!=null)
									{
										currentPosMarker.remove();
										currentPosMarker = null;
									}
									break;
								}
							}
							
						}
							
						@Override
						public void onProviderEnabled(String provider) 
						{
							
							
						}
									
						@Override
						public void onProviderDisabled(String provider) 
						{
							
							
						}
								
						@Override
						public void onLocationChanged(Location location) 
						{
							// Every fix updates the shared coordinates that other readers of
							// ReceivedInfo see.
							receivedInfo.coordsLatitude  = location.getLatitude();
							receivedInfo.coordsLongitude = location.getLongitude();
							isCoordsDetected = true;
							if(currentPosMarker!=null) //update
							{
								currentPosMarker.setPosition(new LatLng( location.getLatitude(), 
										location.getLongitude()));
								
							}
							else //first draw
							{
								//load marker if location is detected
								checkConnection();
								drawCurrentLocationMarker();
								showCurrentLocation();//only this time automatic location move
							}
						}
					};
	
				// First check, run before the timer starts: it registers for updates or shows the
				// GPS alert.
				checkConnection();
				
				refreshTimer = new Timer();
				// Starts at once and repeats every 1000 ms on the Timer's own thread; RefreshData
				// moves the UI work onto the view's thread.
				refreshTimer.schedule(new RefreshData(), 0, 1000);
			
		}
	
		return view;
	}
	
	private void registerGPSMsgHandler()
	{
		gpsMsgHandler = new GPSMessageReceiver(); 
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GPS_CHANGED);
		getActivity().registerReceiver(gpsMsgHandler, intentFilter);
	}
	
	private void checkConnection() 
	{
		// Called at startup, on GPS_CHANGED and on the first fix, so it must cope with running
		// many times.
		boolean isGPSEnabled =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(isGPSEnabled )
		{
			// Updates at most every 3000 ms and 3 m. Registering the same listener again replaces
			// its earlier request rather than adding another.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					3000, 3, locationListener);
			
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The camera moves to the marker at zoom 15 only when no saved points, tracks or
			// recording are on show.
			if(!isTrackShowed  && !isPointsShowed && !isShowCurrentTrack && currentPosMarker!=null)
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(currentPosMarker.getPosition().latitude, 
								currentPosMarker.getPosition().longitude), 15));
		}
		else
		{
			// GPS is off: clear the shared coordinates, drop the marker and the cached fix, then
			// prompt at most once.
			receivedInfo.coordsLatitude = 0;
			receivedInfo.coordsLongitude = 0;
			isCoordsDetected = false;
			if(currentPosMarker!=null)
			{
				currentPosMarker.remove();
				currentPosMarker = null;
			}
			if(location!=null)
				location = null;
			
			
			if(!isGPSask)
			{
				createGpsDisabledAlert();
				isGPSask = true;
			}
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{		
		// ACTION_UP ends the long-press animation and gives gestures back to the map.
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			stopAnimation();
			setAllGestures(true);
		}
		else
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{

				animImage.setBackgroundResource(R.drawable.map_anim1);
				return true;
			}


		return false;
	}
	
	/**
	 * Fades the overlay in over 200 ms after a 100 ms delay. The frame animation starts only when
	 * the fade ends. The cast needs the swipe_anim background to be an AnimationDrawable.
	 */
	private void showAnimation()
	{		
		animLayout.setVisibility(View.VISIBLE);
		animImage.setBackgroundResource(R.drawable.swipe_anim);
		
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setStartOffset(100);
		animLayout.startAnimation(fadeIn);
		
		fadeIn.setAnimationListener(new AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
				anim = (AnimationDrawable) animImage.getBackground();
				// setVisible with restart true sends the frame animation back to its first frame
				// before start.
				anim.setVisible(true, true);
				anim.start();
            }
        });
		
	}
	
	@SuppressWarnings("deprecation")
	public void stopAnimation()
	{
		// Hides first, then stops the frames and resets the still first frame, so the next long
		// press starts from a known image.
		animLayout.setVisibility(View.GONE);

		if(anim!=null)
			anim.stop();
		animImage.clearAnimation();
		
		animImage.setBackgroundResource(R.drawable.map_anim1);
	}
	
	@SuppressWarnings("deprecation")
	public void showHelpAnimation()
	{
		
		animLayout.setVisibility(View.VISIBLE);
		animImage.setBackgroundResource(R.drawable.help_map_anim);
		
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setStartOffset(200);
		
		animLayout.startAnimation(fadeIn);
		
		fadeIn.setAnimationListener(new AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
				anim = (AnimationDrawable) animImage.getBackground();
				anim.start();

            }
        });
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// A saved state means the map was already populated, so the points, tracks and recording
		// are redrawn from it.
		if (savedInstanceState != null) // Restore last state
		{
			//get data from saved instance
			isTrackShowed =   savedInstanceState.getBoolean("isTrackShowed");
			showedPointID = savedInstanceState.getInt("showedPointID");
			isLineShowed = savedInstanceState.getBoolean("isLineShowed");
			ArrayList<MapTrack>  t = savedInstanceState.getParcelableArrayList("trackList");
			
			// isTrackShowed decides whether the saved list is replayed as plain points or as
			// tracks.
			if(t.size()!=0)
				recreatePoints( t, isTrackShowed, showedPointID, isLineShowed );
			// A non-zero track ID from SettingsSupport means a recording is active, so its markers
			// and lines are rebuilt from the database.
			if(SettingsSupport.getTrackID(getActivity())!=0){
				isShowCurrentTrack = true;
				nullPointsCount = savedInstanceState.getInt("nullPointsCount");
				// The window is restored only when a gap was pending, matching the save side,
				// which writes it only then.
				if(nullPointsCount!=0)
					recPointsInfo = savedInstanceState.getParcelableArrayList("recPointsInfo");
				drawCurrentTrack();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		//set additional data to instance
		outState.putBoolean("isGPSask", isGPSask);
		outState.putInt("mapType", mapType);
		outState.putBoolean("isTrackShowed", isTrackShowed);
		outState.putBoolean("isLineShowed", isLineShowed);
		outState.putInt("showedPointID", showedPointID);
		// The copy freezes trackList as it is at save time. Every MapTrack must be Parcelable for
		// this to be stored.
		outState.putParcelableArrayList("trackList", new ArrayList<MapTrack>(trackList));
		// Saved only when a gap is pending; otherwise drawCurrentTrack rebuilds the window from
		// the newest database row.
		if(nullPointsCount!=0)
			outState.putParcelableArrayList("recPointsInfo", new ArrayList<MapPoint>(recPointsInfo));
		outState.putInt("nullPointsCount", nullPointsCount);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Only ever shows buttons, and only when saved markers exist. The lines button also needs
	 * track mode. Hiding is left to the delete and recording-stop paths.
	 */
	private void setButtonsVisible(boolean isTrackShowed)
	{
		if(markerList.size()!=0 && deleteMarkersButton.getVisibility() == View.GONE)
			deleteMarkersButton.setVisibility(View.VISIBLE);
			if(markerList.size()!=0 && deleteLinesButton.getVisibility() == View.GONE &&  isTrackShowed)
				deleteLinesButton.setVisibility(View.VISIBLE);
		if(markerList.size()!=0 && exportKMZButton.getVisibility() == View.GONE)
			exportKMZButton.setVisibility(View.VISIBLE);
		
	}
	
	private void createGpsDisabledAlert() 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(R.string.map_dialog_title);
		alertDialog.setMessage(R.string.map_dialog_message);
		alertDialog.setIcon(R.drawable.map);
		// Opens the system location settings. The fragment checks GPS again when a GPS_CHANGED
		// broadcast arrives.
		alertDialog.setPositiveButton("Settings",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which) 
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * In points mode only the first saved MapTrack is replayed, through the short showPoint
	 * overload. In track mode each track is replayed with its saved colour and ID, and its last
	 * point triggers addNewMapTrack again.
	 */
	private void recreatePoints(ArrayList<MapTrack> savedTracks, 
			boolean isTrackShowed, int showedPointID, boolean isLineShowed )
	{	
		if(!isTrackShowed) //show single point of track
		{
			ArrayList<MapPoint> pointsList = savedTracks.get(0).pointsList;

			for(int k = 0; k<pointsList.size(); k++)
			{	
				MapPoint pointInfo = pointsList.get(k);
				
				
				showPoint(pointInfo.pointID, pointInfo.name, 
						pointInfo.value, 
						pointInfo.radiationType, 
						pointInfo.measuredTime, 
						pointInfo.latitude, 
						pointInfo.longitude, 
						pointInfo.statisticalError,  
						pointInfo.textComment,
						k+1 == pointsList.size() ? true : false);	
			}		
		}
		
		else//show track points
			for(int i = 0; i<savedTracks.size(); i++)
			{
				ArrayList<MapPoint> pointsList = savedTracks.get(i).pointsList;
				int color = savedTracks.get(i).lineColor;
				
				for(int k = 0; k<pointsList.size(); k++)
				{	
					MapPoint pointInfo = pointsList.get(k);
					
					// The track overload takes showedPointID, so the last call of the last track
					// can reopen the remembered point's window.
					showPoint(pointInfo.pointID, 
							pointInfo.name, 
							
							pointInfo.value, 
							pointInfo.radiationType,
							pointInfo.measuredTime, 
							pointInfo.latitude, 
							pointInfo.longitude, 
							pointInfo.statisticalError, 
							pointInfo.recordType, 
							pointInfo.recordParam, 
							pointInfo.textComment,
							pointInfo.numberOnTrack,
							k+1 == pointsList.size() ? true : false,
							showedPointID, 
							savedTracks.get(i).trackID,
							pointInfo.trackName,
							color);	
				}		
			}
		setButtonsVisible(isTrackShowed);
	}
		
	
	@Override
	public void onResume() 
	{
		super.onResume();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if(resultCode == ConnectionResult.SUCCESS)
		{
			// A long press turns gestures off, and only ACTION_UP on the overlay turns them back
			// on, so resuming enables them again.
			settings.setAllGesturesEnabled(true);
			
			// map is null after onDestroyView. When re-fetched this way it is set to HYBRID,
			// whatever mapType holds.
			if(map == null)
			{
		    	map = supportFragment.getMap();
		        if(map !=  null)
		        	map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}
		else
			GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), RQS_GooglePlayServices);
		
	}
	
	public void setAllGestures(boolean value)
	{
		if(settings!=null)
			settings.setAllGesturesEnabled(value);
	}
	
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
	/**
	 * Inflated without a parent, because the map draws it as an info window. The TextViews are
	 * cached for the setters the timer calls.
	 */
	private void getViewForCurrentLocationMarker() 
	{	
		if(currentLocationView!=null)
			currentLocationView = null;
		
		currentLocationView = getActivity().getLayoutInflater().inflate(R.layout.bubble, null);
		
		valueLabel = (TextView) currentLocationView.findViewById(R.id.point_value);
		unitTypeLabel = (TextView) currentLocationView.findViewById(R.id.unit_type);
		statisticalError = (TextView) currentLocationView.findViewById(R.id.statistical_error_value);
		statisticalErrorTitle = (TextView) currentLocationView.findViewById(R.id.statistical_error_title);
		pointLimit = (TextView) currentLocationView.findViewById(R.id.threshold_value);
		pointLimitTitle = (TextView) currentLocationView.findViewById(R.id.threshold_title);
	}
	
	private void drawCurrentLocationMarker() 
	{	

		// Needs both a cached fix and a detected-coordinates flag. Any old marker is removed
		// first, so at most one position marker exists.
		if(location!=null &&  map!=null)
		{
			if(isCoordsDetected && location!=null)
			{
				if(currentPosMarker!=null)
					currentPosMarker.remove();
				currentPosMarker = map.addMarker(new MarkerOptions()
			    .position(new LatLng(location.getLatitude(), location.getLongitude()))
			    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1)));
					
				// Opening the window at once shows the bubble with the latest reading.
				currentPosMarker.showInfoWindow();
			}
		}
	}
	
	/**
	 * Unlike showCurrentLocation, this ignores what else is shown, because the user asked for it
	 * with the button. The zoom level is kept.
	 */
	private void showCurrentLocationForced() 
	{	
	
		if( map!=null)
		{
			if(currentPosMarker!=null)
			{
				map.animateCamera(CameraUpdateFactory.newLatLng(
			    		new LatLng(currentPosMarker.getPosition().latitude, currentPosMarker.getPosition().longitude)));
				currentPosMarker.showInfoWindow();
	
			}
		}
	}
	
	/**
	 * Automatic move used on the first fix. It stays still while points, tracks or a recording are
	 * displayed.
	 */
	private void showCurrentLocation() 
	{	
		if( map!=null)
		{
			if(currentPosMarker!=null)
			{
				if(!isTrackShowed  && !isPointsShowed && !isShowCurrentTrack)
				{
					map.animateCamera(CameraUpdateFactory.newLatLng(
				    		new LatLng(currentPosMarker.getPosition().latitude, currentPosMarker.getPosition().longitude)));
					currentPosMarker.showInfoWindow();
				}
			}
		}
	}
	
	private void setPointValue(int markerColor)
	{
		if(currentLocationView!=null)
		{
			// Gamma uses 2 decimals and other types 3. A beta reading of 0.1234 shows as 0.123 and
			// a gamma of 0.456 as 0.46.
			Boolean	gamma  = receivedInfo.radiationType.equals("gamma");
			
			unitTypeLabel.setText(gamma ? R.string.unit_type_gamma_micro : R.string.unit_type_beta);
			valueLabel.setText(String.format(gamma ? "%.2f" : "%.3f", receivedInfo.pointValue));
			unitTypeLabel.setTextColor(markerColor);
			valueLabel.setTextColor(markerColor);
		}
	}
	
	private void setStatisticError() 
	{	
		if(currentLocationView!=null)
		{
			// Shown as a whole percent: 12.6 becomes "13 %". White means the reading is reliable,
			// grey that it is not yet.
			statisticalError.setText(String.format("%.0f %%", receivedInfo.statisticalError ));
			statisticalError.setTextColor(Color.parseColor(receivedInfo.reliableInformation ? "#ffffff": "#888888"));
			statisticalErrorTitle.setTextColor(Color.parseColor(receivedInfo.reliableInformation ?  "#ffffff": "#888888"));
		}
	}

	public void setRadiationType() 
	{	
		if(currentLocationView!=null)
			unitTypeLabel.setText(receivedInfo.radiationType.equals("gamma") ? R.string.unit_type_gamma_micro : R.string.unit_type_beta);
		
	}
	
	private void setThresholdValue()
	{
		if(currentLocationView!=null)
		{
			pointLimit.setText(String.format(receivedInfo.radiationType.equals("gamma") ? "%.2f" : "%.3f", receivedInfo.currentPointThreshold));
			
			// Red when the reading has reached a non-zero threshold. Value 0.30 with threshold
			// 0.25 gives red, and threshold 0 always gives white.
			int color =  receivedInfo.pointValue >= receivedInfo.currentPointThreshold 
					&& receivedInfo.currentPointThreshold!=0 ? Color.RED : Color.WHITE;
			pointLimitTitle.setTextColor(color);
			pointLimit.setTextColor(color);
				
		}
	
	}
	

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Stops GPS callbacks before the lists they affect are cleared.
		locationManager.removeUpdates(locationListener);
		
		trackList.clear();
		pointsInfo.clear();
		markerList.clear();
		locationList.clear();
		polyLineList.clear();
		arrowList.clear();
		nullPointsMarkerList.clear();
		
		// Cancelling the timer stops further RefreshData runs that would touch views and the
		// activity.
		if(refreshTimer!=null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is caught here.
			getActivity().unregisterReceiver(trackMsgHandler);
			getActivity().unregisterReceiver(gpsMsgHandler);
		}
		catch(IllegalArgumentException e)
		{
			
		}
	}
	

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		if(currentPosMarker!=null)
		{
			currentPosMarker.remove();
			currentPosMarker = null;
		}
		// Clears every marker and line. onResume fetches the map again if the view is rebuilt.
		map.clear();
		map = null;
		supportFragment = null;
	}
	
	private View createPointInfoView(MapPoint mapPoint) 
	{
		// Plain bubble for a saved point: name, value with unit, and date. A gamma value of 1.5
		// reads "1.50" followed by the gamma unit.
		View view = getActivity().getLayoutInflater().inflate(R.layout.point_bubble, null);
			
		TextView pointName = (TextView) view.findViewById(R.id.point_name_label);
		TextView pointValue = (TextView) view.findViewById(R.id.value_label);
		TextView pointDate = (TextView) view.findViewById(R.id.time_label);
		
		pointName.setText(mapPoint.name);
		
		boolean gammaInd = mapPoint.radiationType.equals("gamma");
		
		String uType = getResources().getString(gammaInd  ? R.string.unit_type_gamma_micro 
				: R.string.unit_type_beta );
		int decimalPlaces = gammaInd  ? 
				2 : 3;
	
		pointValue.setText(String.format("%." + decimalPlaces + "f %s", mapPoint.value, uType));
		
		// Day-first format with 24-hour time, for example 05/03/2020 14:07.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
		pointDate.setText(dateFormatter.format(mapPoint.measuredTime));
		
		return view;
	}

	public void showPoint(int pointID, String pointName, double value, 
			String radiationType, Date pointDateTime, double latitude, 
			double longitude, int statisticalError,  String textComment,
			boolean isLast) 
	{
		// Points missing either coordinate are dropped completely in points mode: no marker and no
		// entry in the batch.
		if(latitude != 0 && longitude != 0)
		{
			MapPoint pointInfo = new MapPoint();
			pointInfo.pointID = pointID;
			pointInfo.name = pointName;
			pointInfo.value = value;
			pointInfo.radiationType = radiationType;
			pointInfo.unitType = radiationType.equals("gamma")  ? 
					getResources().getString(R.string.unit_type_gamma_micro)
						:  getResources().getString(R.string.unit_type_beta);
			pointInfo.longitude = longitude;
			pointInfo.latitude = latitude;
			pointInfo.measuredTime = pointDateTime;
			pointInfo.statisticalError = statisticalError;
			pointInfo.textComment = textComment;
			pointInfo.setMarkerStyle(getValueRange(value, radiationType));
			pointsInfo.add(pointInfo);
			addMarkerToMap(pointID, latitude, longitude, value, radiationType);
	
		}
		// The batch closes even when its last point was dropped, so a batch with no located points
		// adds an empty MapTrack.
		if(isLast)
		{
			isPointsShowed = true;
			MapTrack temp = new MapTrack();
			// clone makes a shallow copy, so clearing pointsInfo afterwards leaves the track's
			// list intact.
			temp.pointsList = (ArrayList<MapPoint>) pointsInfo.clone();
			trackList.add(temp);
			pointsInfo.clear();
			
			setBounds();

			
		}
		
		// Passing false keeps the lines button hidden, because points mode draws no lines.
		setButtonsVisible(false);

	}
	

	/**
	 * Every point is buffered, even those without coordinates, so the track keeps its numbering
	 * and gap counts. A marker is added only when both coordinates are non-zero.
	 */
	public void showPoint(int pointID, String pointName, double value, String radiationType, 
			Date pointDateTime, double latitude, double longitude,int statisticalError, String recordType, 
			String recordParam, String textComment, int numberOnTrack, boolean isLast, int showedPointID, int trackID, String trackName, int linesColor) 
	{

		MapPoint pointInfo = new MapPoint();
		pointInfo.pointID = pointID;
		pointInfo.name = pointName;
		pointInfo.trackName = trackName;
		pointInfo.value = value;
		pointInfo.radiationType = radiationType;
		pointInfo.unitType = radiationType.equals("gamma") ? getResources().getString(R.string.unit_type_gamma_micro)
				: getResources().getString(R.string.unit_type_beta);
		pointInfo.longitude = longitude;
		pointInfo.latitude = latitude;
		pointInfo.measuredTime = pointDateTime;
		pointInfo.statisticalError = statisticalError;
		// Stores the translated label. getRecordParam below is given the raw code, which its
		// comparisons need.
		pointInfo.recordType = getRecordType(recordType);
		pointInfo.recordParam = getRecordParam(recordType, recordParam);
		pointInfo.textComment = textComment;
		pointInfo.numberOnTrack = numberOnTrack;
		pointInfo.setMarkerStyle(getValueRange(value, radiationType));
		pointsInfo.add(pointInfo);
		if (latitude != 0 && longitude != 0)
		{
			addMarkerToMap(pointID, latitude, longitude, value, radiationType);
		}
		
		if(isLast)
		{
			isTrackShowed = true;
			setButtonsVisible(isTrackShowed);
			// Colour 0 means none was saved, so a random opaque colour is drawn. Because it is
			// chosen before drawTrackAdditions runs on this last point, every segment of the track
			// uses it.
			if(linesColor==0)
			{
				Random rnd = new Random();
				linesColor  = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			}
			addNewMapTrack(pointsInfo, linesColor, trackID, trackName, pointID);
			pointsInfo.clear();
		
			// With no remembered point the camera fits all tracks; otherwise it zooms to that
			// point's marker and opens its window.
			if(showedPointID==0)
				setBounds();
			else
			{
				this.showedPointID = showedPointID;
				showInfo(getShowedMarker(showedPointID));
			}
		}
		
		// Each point is fed to the line buffer, including 0,0 ones, but drawing happens only on
		// the isLast call for the track.
		if(isLineShowed)
		{
			Location loc = new Location("pointLocation");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			drawTrackAdditions(loc, isLast, linesColor, false);
		}
		
	}
	

	/**
	 * Translates stored record-type codes into display strings. Unknown codes come back unchanged.
	 */
	private String getRecordType(String recordType) 
	{
		
		if(recordType.equals("TimeInterval"))
			recordType = getResources().getString(R.string.record_type_time_interval);
		else if(recordType.equals("ChangedLocation"))
			recordType = getResources().getString(R.string.record_type_changing_location);
		else if(recordType.equals("exc_threshold_y"))
			recordType = getResources().getString(R.string.record_type_exc_threshold_y);
		else if(recordType.equals("exc_threshold_b"))
			recordType = getResources().getString(R.string.record_type_exc_threshold_b);
		else if(recordType.equals("bel_threshold_y"))
			recordType = getResources().getString(R.string.record_type_bel_threshold_y);
		else if(recordType.equals("bel_threshold_b"))
			recordType = getResources().getString(R.string.record_type_bel_threshold_b);
		else if(recordType.equals("ManualRecord")) 
			recordType = getResources().getString(R.string.record_type_manual);
		
		return recordType;
	}

	/**
	 * Builds an HTML fragment such as "<b>label:</b> 50 unit <br>". A null value gives null and
	 * ManualRecord gives an empty string. TimeInterval has no unit, and an unknown type uses its
	 * raw code as the label.
	 */
	private String getRecordParam(String recordType, String recordValue) 
	{
		if(recordValue==null)
			return null;
		String recordParam = recordType;
		String type = "";
		if(recordType.equals("TimeInterval"))
		{
			recordParam = getResources().getString(R.string.interval_title);
		}
		else if(recordType.equals("ChangedLocation"))
		{
			recordParam = getResources().getString(R.string.distance_title);
			type = getResources().getString(R.string.distance_text);
		}
			else if(recordType.equals("exc_threshold_y"))
			{
				recordParam = getResources().getString(R.string.threshold_title);
				type = getResources().getString(R.string.unit_type_gamma_micro);
			}
				else if(recordType.equals("exc_threshold_b"))
				{
					recordParam = getResources().getString(R.string.threshold_title);
					type = getResources().getString(R.string.unit_type_beta);
				}
					else if(recordType.equals("bel_threshold_y"))
					{
						recordParam = getResources().getString(R.string.threshold_title);
						type = getResources().getString(R.string.unit_type_gamma_micro);
					}
						else if(recordType.equals("bel_threshold_b"))
						{
							recordParam = getResources().getString(R.string.threshold_title);
							type = getResources().getString(R.string.unit_type_beta);
						}
							else if(recordType.equals("ManualRecord"))
								return ""; 
		return String.format("<b>%s:</b> %s %s <br>", recordParam, recordValue, type);
	}

	/**
	 * Adds the summary for a finished track, read from the database: located gamma and beta
	 * counts, device and serial number from the last point's measurement, times, min and max texts
	 * and recording parameters. The MapTrack is appended only after all the reads.
	 */
	private void addNewMapTrack(ArrayList<MapPoint> pointsInfo, int linesColor, 
			int trackID, String trackName, int pointID) 
	{
		MapTrack trackInfo = new MapTrack();
		
		trackInfo.pointsList = (ArrayList<MapPoint>) pointsInfo.clone();
		trackInfo.lineColor =  linesColor;
		trackInfo.trackID = trackID;
		
		
		TrackDataControl trackController = new TrackDataControl(getActivity());
		trackController.open();
		
		PointDataControl pointController = new PointDataControl(getActivity());
		pointController.open();
		
		MeasurementControl measController = new MeasurementControl(getActivity());
		measController.open();
		
		TrackData trackData = trackController.getTrackData(trackID);
		
		//count gamma and beta points that have coordinates
		Cursor pointsData = measController.fetchItemsForTrackGamma(trackData.trackID);
		pointsData.moveToFirst();
		int gammaPointsCount = 0;
		
		pointsData.moveToFirst();
		// Counts only measurements with both coordinates non-zero, the same test used when markers
		// are placed.
		while (!pointsData.isAfterLast())
		{
			if(pointsData.getDouble(pointsData.getColumnIndex("coordsLatitude")) != 0 &&
					pointsData.getDouble(pointsData.getColumnIndex("coordsLongitude")) != 0)
				gammaPointsCount ++;
			
			pointsData.moveToNext();
		}
		pointsData.close();
		
		Cursor betaPointsData = measController.fetchItemsForTrackBeta(trackData.trackID);
		int betaPointsCount = 0;

		betaPointsData.moveToFirst();
		while (!betaPointsData.isAfterLast())
		{
			if(betaPointsData.getDouble(betaPointsData.getColumnIndex("coordsLatitude")) != 0 &&
					betaPointsData.getDouble(betaPointsData.getColumnIndex("coordsLongitude")) != 0)
				betaPointsCount++;
			
			betaPointsData.moveToNext();
		}
		betaPointsData.close();
		
		MeasurementData measurement = measController.getLastMeasurement(pointID);
		
		trackInfo.trackName = trackName;
		trackInfo.trackComment = trackData.textComment;
		
		
		// Unknown device codes leave deviceType unset.
		if(measurement.deviceType.equals("Sapiens"))
			trackInfo.deviceType = getResources().getString(R.string.device_type_sapiens);
		else
			if(measurement.deviceType.equals("TERRA"))
				trackInfo.deviceType = getResources().getString(R.string.device_type_terra);
			else
				if(measurement.deviceType.equals("STORA"))
					trackInfo.deviceType = getResources().getString(R.string.device_type_stora);
		trackInfo.serialNumber = measurement.serialNumber;
		trackInfo.gammaPointNumber = gammaPointsCount;
		trackInfo.betaPointNumber = betaPointsCount;
		
		trackInfo.startTime = trackData.startDateTime;
		trackInfo.endTime = trackData.endDateTime;
		
		
		//get max and min values
		Cursor trackMeas = measController.fetchItemsForTrackGamma(trackData.trackID);
		trackMeas.moveToFirst();
		// The first row is labelled as the maximum and the last row as the minimum. This relies on
		// fetchItemsForTrackGamma returning rows sorted by value, highest first.
		if(trackMeas.getCount()!=0)
		{
			PointData pointInfoMaxGamma = pointController.getPoint( 
					trackMeas.getInt(trackMeas.getColumnIndex("pointID")));
			trackInfo.maxValueGammaText = String.format("%.2f", trackMeas.getDouble(trackMeas.getColumnIndex("pointValue")))
					+ " " + getResources().getString(R.string.unit_type_gamma_micro) + " (" +
					getResources().getString(R.string.exp_point) + " " + 
					pointInfoMaxGamma.numberOnTrack + ")";
			
			trackMeas.moveToLast();
			PointData pointInfoMinGamma = pointController.getPoint( 
					trackMeas.getInt(trackMeas.getColumnIndex("pointID")));
			trackInfo.minValueGammaText = String.format("%.2f",trackMeas.getDouble(trackMeas.getColumnIndex("pointValue")))
					+ " " + getResources().getString(R.string.unit_type_gamma_micro) + " (" +
					getResources().getString(R.string.exp_point) + " " + 
					pointInfoMinGamma.numberOnTrack + ")";
			
		}
		
		
		trackMeas = measController.fetchItemsForTrackBeta(trackData.trackID);
		trackMeas.moveToFirst();
		// Same first-row-max, last-row-min rule for beta, formatted with 3 decimals.
		if(trackMeas.getCount()!=0)
		{
			PointData pointInfoMaxBeta = pointController.getPoint( 
					trackMeas.getInt(trackMeas.getColumnIndex("pointID")));
			trackInfo.maxValueBetaText = String.format("%.3f", trackMeas.getDouble(trackMeas.getColumnIndex("pointValue")))
					+ " " +getResources().getString(R.string.unit_type_beta) + " (" +
					getResources().getString(R.string.exp_point) + " " + 
					pointInfoMaxBeta.numberOnTrack + ")";
			
			trackMeas.moveToLast();
			PointData pointInfoMinBeta = pointController.getPoint( 
					trackMeas.getInt(trackMeas.getColumnIndex("pointID")));
			trackInfo.minValueBetaText = String.format("%.3f",trackMeas.getDouble(trackMeas.getColumnIndex("pointValue")))
					+ " " + getResources().getString(R.string.unit_type_beta) + " (" +
					getResources().getString(R.string.exp_point) + " " + 
					pointInfoMinBeta.numberOnTrack + ")";
			
		}
		
		
		trackInfo.timeIntervalParam = trackData.timeParam;
		trackInfo.changingLocationParam = trackData.locationParam;
		trackInfo.exc_Y_Param = trackData.excYParam;
		trackInfo.exc_B_Param = trackData.excBParam;
		trackInfo.bel_Y_Param = trackData.belYParam;
		trackInfo.bel_B_Param = trackData.belBParam;
		
		trackMeas.close();
		measController.close();	
		pointController.close();
		trackController.close();
		trackList.add(trackInfo);
	}
	
	private void addMarkerToMap(int pointID, double latitude, double longitude, double value,
								String radiationType)
	{
		// The title carries the point ID, which the info window adapter and the click handler
		// parse back into an integer.
		Marker updatedMarker = map.addMarker(new MarkerOptions()
	    .position(new LatLng(latitude, longitude))
	    .title(String.valueOf(pointID))
	    .icon(BitmapDescriptorFactory.fromResource(getMarkerDrawable(value, radiationType))));

	markerList.add(updatedMarker);
	}
	
	private void showInfo(Marker marker) 
	{
		if(marker!=null)
		{

			marker.showInfoWindow();
			// Both corners are the same point, so the bounds move centres the camera on the
			// marker, with 100 px padding over the full display size.
			southWestBound = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude );
			northEastBound = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude );
			
			//get screen size
			 DisplayMetrics displaymetrics = new DisplayMetrics();
			 getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			 int height = displaymetrics.heightPixels;
			 int width = displaymetrics.widthPixels;
			 
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(
					new LatLngBounds(southWestBound,
							northEastBound), width, height, 100));
		}
	}
	
	/**
	 * Fits the camera to all loaded points with 100 px padding over the full display size. The
	 * first point of the first track is used as the seed; while that track has no point, e.g. a
	 * points batch that had none with both coordinates, the camera goes to the position marker.
	 */
	private void setBounds() 
	{
		//init show bounds
			southWestBound = new LatLng( currentPosMarker!=null ? currentPosMarker.getPosition().latitude : 0, 
					currentPosMarker!=null ? currentPosMarker.getPosition().longitude : 0);
			northEastBound = new LatLng( currentPosMarker!=null ? currentPosMarker.getPosition().latitude : 0, 
					currentPosMarker!=null ? currentPosMarker.getPosition().longitude : 0);
		
			if(trackList!=null  )
				if(trackList.size()!=0 && trackList.get(0).pointsList.size()!=0)
				{
					
					double minLatVal = trackList.get(0).pointsList.get(0).latitude;
					double minLongVal =  trackList.get(0).pointsList.get(0).longitude;
					double maxLatVal = minLatVal;
					double maxLongVal =  minLongVal;
					for(MapTrack trackInfo  : trackList)
					{
						for(MapPoint pointsInfo : trackInfo.pointsList)
						{
							double latVal = pointsInfo.latitude;
							double longVal =  pointsInfo.longitude;
							// While the running minimum latitude, maximum latitude or minimum
							// longitude is 0, each point replaces the seed. This moves a 0,0 seed
							// from an unlocated track start onto later points.
							if(minLatVal==0 || maxLatVal==0 || minLongVal==0 || maxLongVal==0 && 
									((latVal!=0) && (longVal!=0)))
							{
								
								minLatVal = latVal;
								maxLatVal = latVal;
								minLongVal = longVal;
								maxLongVal =  longVal;
							}
							
							// Zero coordinates never widen the box. Points (50.1, 30.2) and (50.3,
							// 30.0) give a south-west corner of (50.1, 30.0) and a north-east
							// corner of (50.3, 30.2).
							if(latVal<minLatVal && (latVal!=0))	
								minLatVal = latVal;
							else
								if(latVal>maxLatVal && latVal!=0)
									maxLatVal = latVal;
							
							if(longVal<minLongVal && longVal!=0)
								minLongVal = longVal;
							else
								if(longVal>maxLongVal && longVal!=0)
									maxLongVal = longVal;
						}
					}
					
					
					southWestBound = new LatLng( minLatVal, minLongVal);
					northEastBound = new LatLng( maxLatVal, maxLongVal);
					
					
				}
			//get screen size
			 DisplayMetrics displaymetrics = new DisplayMetrics();
			 getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			 int height = displaymetrics.heightPixels;
			 int width = displaymetrics.widthPixels;
			 
			// The width and height overload works from the display size, so it does not depend on
			// the map view having been laid out.
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(
					new LatLngBounds(southWestBound,
							northEastBound), width, height, 100));
	}
	
	/**
	 * Start arrow for a track whose first points lack coordinates. The bearing is taken from 0,0
	 * to the first located point, and the arrow is drawn there.
	 */
	private void drawNullArrow(Location pLoc, int linesColor) 
	{
		Location fLoc = new Location("");
		fLoc.setLatitude(0);
		fLoc.setLongitude(0);
				
		drawArrow(fLoc, pLoc, linesColor);	
		firstNullCoord = false;
	}
	
	/**
	 * Buffers loc, and on the isLast call walks the buffer once. It links each located point to
	 * the next located one, skipping 0,0 entries and counting them. For [P0, Z, Z, P3] it draws
	 * one line P0 to P3, a counter showing 2 and an arrow at P3. For [Z, P1, P2] it draws P1 to P2
	 * plus a start arrow at P1.
	 */
	private void drawTrackAdditions(Location loc, boolean isLast, int linesColor, boolean isRecordingTrack) 
	{		
		// A 0,0 entry only counts as a null start when it is the first entry of the buffer.
		if(loc.getLatitude()==0 && loc.getLongitude() ==0 &&
				locationList.size()==0)
			firstNullCoord = true;
		locationList.add(loc);
		if(isLast)
		{
			int nullPoints = 0;
			for(int i = 0; i<=locationList.size()-1; i++)
			{
				if(i != locationList.size() - 1)
				{
					Location pLoc1, pLoc2;
					
					pLoc1 = locationList.get(i);
						//check if coords is null
					if(pLoc1.getLatitude()==0 && pLoc1.getLongitude()==0)
					{
						for(int k = i+1; k<=locationList.size() - 1; k++)
						{
							pLoc1 = locationList.get(k);
							if(pLoc1.getLatitude()!=0 && pLoc1.getLongitude()!=0)
							{
								i = k;
								break;
							}
							else if(k == locationList.size() - 1)
							{
								locationList.clear();
								return;
							}
						}
					}
					
					// Only one located point remains, so there is no segment. It gets just the
					// start arrow when the track began without coordinates.
					if(i == locationList.size() - 1)
					{
						if(firstNullCoord)
							drawNullArrow(pLoc1, linesColor);
			    		locationList.clear();
			    		return;
					}
					
					pLoc2 = locationList.get(i+1);
					// The next entry lacks coordinates. Each skipped entry adds to nullPoints, and
					// i moves to just before the next located point so the outer i++ lands on it.
					if(pLoc2.getLatitude()==0 && pLoc2.getLongitude()==0)
					{
						for(int k = i+1; k<=locationList.size() - 1; k++)
						{
							pLoc2 = locationList.get(k);
							if(pLoc2.getLatitude()!=0 && pLoc2.getLongitude()!=0)
							{
								i = k - 1;
								
								break;
							}
							else
								if(k == locationList.size() - 1)
								{
						    		// The buffer ends in entries without coordinates. A saved
						    		// track gets an end arrow at its last located point, using the
						    		// last bearing, while a recording track does not, because it
						    		// may still grow.
						    		nullPoints++;
									
									//draw null arrow
									if(firstNullCoord)
										drawNullArrow(pLoc1, linesColor); 
									if(!isRecordingTrack)
										drawLastArrow(pLoc1, linesColor);
						    		
						    		locationList.clear();
						    		return;
								}
							
							nullPoints++;
						}
					
					}
					
					// Straight 5 px segment between the two located points, in the track's colour.
					Polyline updatePolyLine = map.addPolyline(new PolylineOptions()
				    .add(new LatLng(pLoc1.getLatitude(), pLoc1.getLongitude()), new LatLng(pLoc2.getLatitude(), pLoc2.getLongitude()))
				    .width(5)
				    .color(linesColor));
					polyLineList.add(updatePolyLine);
					if(polyLineList.size()!=0)
						isLineShowed = true;
					// The counter is drawn only for segments that bridged a gap; the count then
					// resets for the next segment.
					if(nullPoints != 0)
					{	
						//show the number of skipped points between the two locations
						drawPointCount(pLoc1, pLoc2, linesColor, nullPoints);
						nullPoints = 0;
					}

					drawArrow(pLoc1, pLoc2, linesColor);
					// The start arrow reuses the bearing just computed for the first segment, so
					// it points the same way as the track leaves.
					if(firstNullCoord )
					{
						drawFirstArrow(pLoc1, linesColor);
						firstNullCoord = false;
					}

				}
			}
			// Reset so the next track passed through this buffer starts without the flag.
			firstNullCoord = false;

	    	locationList.clear();
		}
	}
	
	/**
	 * Returns the rotation in degrees, in the range 0 to 360, that is applied to the arrow marker
	 * for the step from l1 to l2. A step due north, from (0,0) to (1,0), gives 90. A step due
	 * east, from (0,0) to (0,1), gives 180.
	 */
	private double getBearing( Location l1, Location l2 )
	{
		double lat1 = l1.getLatitude() * Math.PI / 180; 
		double long1 = l1.getLongitude() * Math.PI / 180;
		double lat2 = l2.getLatitude() * Math.PI / 180;
		double long2 = l2.getLongitude() * Math.PI / 180;

		// The longitude difference is taken as first minus second, and the atan2 result is negated
		// and shifted by a quarter turn. Together these give the rotation convention traced above.
		double dLon = long1 - long2;

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		double brng = -Math.atan2(y, x) + Math.PI/2;
		if(brng < 0)
			brng += 2*Math.PI;

		return Math.toDegrees(brng);
	}
	
	/**
	 * Decodes the arrow image on every call and replaces each non-zero pixel with the line colour,
	 * so arrows match their track. Only pixels whose ARGB value is exactly 0 keep their
	 * transparency.
	 */
	private Bitmap getBitmap(int color)
	{
		Bitmap myBitmap = BitmapFactory.decodeResource( getActivity().getApplicationContext().getResources(),
                R.drawable.ic_arrow);
		
		int[] allpixels = new int[myBitmap.getHeight()*myBitmap.getWidth()];
		
		myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
		
		for(int i =0; i<myBitmap.getHeight()*myBitmap.getWidth(); i++)
		{
			if(allpixels[i]!=0)
				allpixels[i] = color;
		}
		arrow = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		arrow.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());
		return arrow;
	}
		
	private void drawArrow(Location l1, Location l2, int linesColor)
	{
		// Identical endpoints have no direction, so no arrow is drawn and lastKnownAngle keeps its
		// previous value.
		if(l1.getLatitude() != l2.getLatitude() || l1.getLongitude() != l2.getLongitude())
		{
			
			
			double angle = getBearing(l1,l2);
			
			lastKnownAngle  = angle;
		
			// A flat marker rotates with the map. The anchor at the left middle edge pins that
			// side of the image to l2.
			Marker mark = map.addMarker(new MarkerOptions().position(new LatLng(l2.getLatitude(), l2.getLongitude())) 
					.icon(BitmapDescriptorFactory.fromBitmap(getBitmap(linesColor)))

									.rotation((float) angle)
				                    .anchor(0f, 0.5f) 			                    
				                    .flat(true));
			arrowList.add(mark);
		}
	}
	
	private void drawFirstArrow(Location pLoc, int linesColor) 
	{

		// Same left-edge anchor as the segment arrows, placed at the track's first located point.
		Marker mark = map.addMarker(new MarkerOptions().position(new LatLng(pLoc.getLatitude(), pLoc.getLongitude())) 
				.icon(BitmapDescriptorFactory.fromBitmap(getBitmap(linesColor)))

								.rotation((float) lastKnownAngle)
			                    .anchor(0f, 0.5f) 
			                    .flat(true));
		arrowList.add(mark);

		
	}
	
	private void drawLastArrow(Location pLoc, int linesColor) 
	{

		// Anchored at the right edge instead, so the arrow ends at the last located point rather
		// than starting from it.
		Marker mark = map.addMarker(new MarkerOptions().position(new LatLng(pLoc.getLatitude(), pLoc.getLongitude())) 
				.icon(BitmapDescriptorFactory.fromBitmap(getBitmap(linesColor)))

								.rotation((float) lastKnownAngle)
			                    .anchor(1f, 0.5f) 
			                    .flat(true));
		arrowList.add(mark);

		
	}
	
	
	private void drawPointCount(Location l1, Location l2, int color, int pointCount )
	{
		// Plain average of the two ends: (50, 30) and (52, 34) put the counter at (51, 32).
		double centerX = (l2.getLatitude()+l1.getLatitude()) / 2;
		double centerY = (l2.getLongitude()+l1.getLongitude()) / 2;
		
		IconGenerator  iconFactory = new IconGenerator(getActivity());
		iconFactory.setStyle(IconGenerator.STYLE_RED);
		Bitmap icon = iconFactory.makeIcon(String.valueOf(pointCount));

		// No title is set, so the info window adapter returns null for this counter.
		Marker markerTable = map.addMarker(new MarkerOptions()
		    .position(new LatLng(centerX, centerY))
		    .icon(BitmapDescriptorFactory.fromBitmap(icon)));
		nullPointsMarkerList.add(markerTable);
	}
	
	/**
	 * Linear search over every track. It returns the first point with the ID, or null when no
	 * track holds it.
	 */
	public MapPoint getPointInfo(int pointID) 
	{	
		for(int i = 0; i<trackList.size(); i++)
		{
			ArrayList<MapPoint> pointsList = trackList.get(i).pointsList;
			for(int k = 0; k<pointsList.size(); k++)
			{
				if(pointsList.get(k).pointID == pointID)
					return pointsList.get(k);
			}
		}
		return null;
	}
	

	/**
	 * Matches the marker title against the ID written as a string. It returns null when no
	 * saved-point marker has it.
	 */
	private Marker getShowedMarker(int pointID)
	{
		if(markerList!=null)
			for(Marker markerInfo : markerList)
			{
				if(markerInfo.getTitle().equals(String.valueOf(pointID)))
					return markerInfo;
			}
		return null;
	}

	
	/**
	 * Removes the point from each track that holds it, and its first matching marker. Lines,
	 * arrows and counters are not redrawn.
	 */
	public void deleteMarker(Integer pointID) 
	{	
		for(int i = 0; i<trackList.size(); i++)
		{

			ArrayList<MapPoint> pointsList = trackList.get(i).pointsList;
			for(int k = 0; k<pointsList.size(); k++)
			{
				if(pointsList.get(k).pointID == pointID)
				{
					trackList.get(i).pointsList.remove(k);
					break;
				}
			}
		}
		
		for(Marker markerInfo : markerList)
		{
			if(markerInfo.getTitle().equals(String.valueOf(pointID)))
			{
				markerInfo.remove();
				// Leaving the loop right after removing from markerList avoids a
				// ConcurrentModificationException from the for-each iterator.
				markerList.remove(markerInfo);
				// With no saved markers left, the point buttons hide and points mode ends.
				if(markerList.size() == 0)
				{
					deleteMarkersButton.setVisibility(View.GONE);
					exportKMZButton.setVisibility(View.GONE);
					isPointsShowed = false;

				}
				break;
			}
		}
		
	}
	
	public void deleteAllMarkers()
	{	
		isTrackShowed = false;
		isPointsShowed = false;
		showedPointID = 0;
		
		// map.clear also removes the position marker, so its position is copied into location
		// first and the marker is redrawn just below.
		saveLastLocation();
		
		map.clear();
		trackList.clear();
		pointsInfo.clear();
		markerList.clear();
		
		clearLineArrays();
		
		isLineShowed = true;
		drawCurrentLocationMarker();
		// The recording track was wiped by map.clear as well, so its stale marker handles are
		// dropped and it is rebuilt from the database.
		if(isShowCurrentTrack && recTrackMarkers.size()!=0)
		{
			recTrackMarkers.clear();
			drawCurrentTrack();
		}
		else
		{
			deleteLinesButton.setVisibility(View.GONE);
		}
		deleteMarkersButton.setVisibility(View.GONE);
		exportKMZButton.setVisibility(View.GONE);
		
	}

	/**
	 * Drops references and the cached bearing only. The shapes themselves must already be removed,
	 * by map.clear or by the loops in setLinesVisible.
	 */
	private void clearLineArrays() 
	{
		locationList.clear();
		polyLineList.clear();
		arrowList.clear();
		lastKnownAngle = 0;
		
		nullPointsMarkerList.clear();
	}
	
	/**
	 * Toggles every line, arrow and counter. Hiding removes them from the map. Showing replays the
	 * saved tracks through drawTrackAdditions and, during a recording, its lines from the
	 * database. In points mode nothing comes back, and isLineShowed stays false unless a recording
	 * is being drawn.
	 */
	public void setLinesVisible()
	{	
		if(isLineShowed)
		{	
			for(Polyline polyline : polyLineList)
				polyline.remove();
			for(Marker arrow : arrowList)
				arrow.remove();
			for(Marker numTable : nullPointsMarkerList)
				numTable.remove();
			
			isLineShowed = false;
			
			clearLineArrays();
		}
		else
		{
			if(isTrackShowed  )
			{	
				isLineShowed = true;
				for(int i = 0; i<trackList.size(); i++)
				{
					ArrayList<MapPoint> pointsList = trackList.get(i).pointsList;
					int linesColor = trackList.get(i).lineColor;
					
					for(int k = 0; k<pointsList.size(); k++)
					{
						MapPoint pointInfo = pointsList.get(k);
						
						Location loc = new Location("point location");
						loc.setLatitude(pointInfo.latitude);
						loc.setLongitude(pointInfo.longitude);
						
						boolean isLast = pointsList.size() - 1 == k ? true : false; 
						drawTrackAdditions(loc, isLast, linesColor, false);
					}	
				}	
			}
			if(isShowCurrentTrack)
				drawLinesOfRecTrack();
		}
	}
	
	

	/**
	 * Maps value ranges 1 to 4 to green, yellow, orange and red markers. Anything else falls back
	 * to green.
	 */
	private Integer getMarkerDrawable(double value, String radiationType) 
	{	
		int valueRange = getValueRange(value, radiationType);
		int markerDrawableID = R.drawable.annotation_green;
		
		switch (valueRange) 
		{
			case 1: 
			{
				markerDrawableID = R.drawable.annotation_green;
				break;
			}
			
			case 2: 
			{
				markerDrawableID = R.drawable.annotation_yellow;
				break;
			}
			
			case 3: 
			{
				markerDrawableID = R.drawable.annotation_orange;
				break;
			}
			
			case 4: 
			{
				markerDrawableID = R.drawable.annotation_red;
				break;
			}
		}
		return markerDrawableID;
	}
	
	/**
	 * Gamma bands are up to 1, above 1 to below 100, 100 to below 1000, and 1000 or more. Beta
	 * bands are up to 0.1, above 0.1 to below 1, 1 to below 10, and 10 or more. Any other type
	 * gives range 1. A gamma of 250 gives 3, which is orange.
	 */
	public int getValueRange(double value, String radiationType) 
	{
		int valueRange = 1;
		if(radiationType.equals("gamma"))
		{
			if(value <= 1) 
				valueRange  = 1; 
			else 
				if(value > 1 && value < 100)
					valueRange  = 2; 
				else 
					if(value >= 100 && value < 1000)
						valueRange  = 3; 
					else 
						if(value >= 1000)
							valueRange  = 4; 
		}
		else
			if(radiationType.equals("beta"))
			{
				if(value <= 0.1) 
					valueRange  = 1; 
				else 
					if(value > 0.1 && value < 1)
						valueRange  = 2; 
					else 
						if(value >= 1 && value < 10)
							valueRange  = 3; 
						else 
							if(value >= 10)
								valueRange  = 4; 
			}
		return valueRange;
	}
	
	private void saveLastLocation()
	{
		// Keeps the cached fix at the marker's position so drawCurrentLocationMarker can redraw it
		// after map.clear.
		if(location!=null && currentPosMarker!=null)
		{
			location.setLatitude(currentPosMarker.getPosition().latitude);
			location.setLongitude(currentPosMarker.getPosition().longitude);
		}
	}
	
	
	private class GPSMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			if(intent.getAction().equals(GPS_CHANGED ))
			{
				// Runs the same check as startup, so turning GPS on or off takes effect without
				// recreating the fragment.
				checkConnection();
			}
		}
	}
	
	private void registerTrackMsgHandler()
	{
		trackMsgHandler = new TrackMessageReceiver(); 
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TRACK_CHANGED);
		intentFilter.addAction(TRACK_CHANGED_OFF);
		intentFilter.addAction(TRACK_CHANGED_ON);
		getActivity().registerReceiver(trackMsgHandler, intentFilter);
	}

	
	/**
	 * Keeps the recording track in step: start shows the lines button, each change draws the
	 * newest point, and stop clears the recording and rebuilds the saved content.
	 */
	private class TrackMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{

			String action = intent.getAction();
			if(action.equals(TRACK_CHANGED_ON))
			{
				isShowCurrentTrack = true;
				deleteLinesButton.setVisibility(View.VISIBLE);

			}
			if(action.equals(TRACK_CHANGED))
			{
				PointDataControl pointDataControl =  new PointDataControl(getActivity());
				pointDataControl.open();
				MeasurementControl measurementControl = 
						new MeasurementControl(getActivity());
				measurementControl.open();
				Cursor trackPointData = pointDataControl.fetchItemsByTrackID(
						SettingsSupport.getTrackID(getActivity()));
				// Reads the last row of the recording track's points as the newest point.
				trackPointData.moveToLast();
				if(trackPointData == null)
					return;
				
				
				MeasurementData measData = measurementControl .getLastMeasurement(trackPointData.getInt(trackPointData.
						getColumnIndex("pointID")));
				double latitude  = trackPointData.getDouble(trackPointData.
						getColumnIndex("coordsLatitude"));
				double longitude = trackPointData.getDouble(trackPointData.getColumnIndex("coordsLongitude"));
				
				// A recording that starts without coordinates stores nothing. It only flags that a
				// start arrow will be needed later.
				if(latitude == 0 && longitude == 0 && recPointsInfo.size() == 0)
				{
					firstRecNullCoord = true;
					return;
				}
				else
					if(latitude != 0 && longitude != 0 && nullPointsCount == 0)
					{
						// With no pending gap the window is [previous, new], giving one segment.
						// The previous point is then dropped so only the newest stays.
						recPointsInfo.add(getMapPoint( trackPointData, measData));
						sendNewPoints();
						if(recPointsInfo.size() >= 2)
							recPointsInfo.remove(0);
					}
					else
						if(latitude != 0 && longitude != 0 && nullPointsCount != 0)
						{
							// Closes a gap: the window [previous, gaps..., new] is drawn as one
							// bridged segment with a counter. Everything but the new point is then
							// removed. For example [A, Z] plus B draws A to B with a counter of 1
							// and leaves [B].
							recPointsInfo.add(getMapPoint( trackPointData, measData));
							sendNewPoints();
							int delIndex = recPointsInfo.size()-2;
							for(int i = delIndex; i>=0; i--)
								recPointsInfo.remove(i);
							
							nullPointsCount  = 0;
						}
						
						else if(latitude == 0 && longitude == 0)
						{
							// A point without coordinates after a located one waits in the window
							// until the next located point closes the gap.
							nullPointsCount++;
							recPointsInfo.add(getMapPoint( trackPointData, measData));
						}
				
				pointDataControl.close();
				trackPointData.close();
				measurementControl.close();
			}
			if(action.equals(TRACK_CHANGED_OFF))
			{
				// Recording is over, so its window, gap count and marker handles are dropped
				// before the map is rebuilt.
				nullPointsCount = 0;
				recPointsInfo.clear();
				
				recTrackMarkers.clear();
				
				isShowCurrentTrack = false;
				deleteAllRecTrackMarkers();
				if(!isTrackShowed )
					deleteLinesButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills only ID, name, value, type, coordinates and time. The other MapPoint fields keep their
	 * defaults.
	 */
	private MapPoint getMapPoint(Cursor pointData,
			MeasurementData measData) 
	{
		MapPoint pointInfo = new MapPoint();
		pointInfo.pointID = pointData.getInt(pointData.getColumnIndex("pointID"));
		pointInfo.name = pointData.getString(pointData.getColumnIndex("pointName"));
		pointInfo.value = measData.pointValue;
		pointInfo.radiationType = measData.radiationType;

		pointInfo.longitude = pointData.getDouble(pointData.getColumnIndex("coordsLongitude"));
		pointInfo.latitude = pointData.getDouble(pointData.getColumnIndex("coordsLatitude"));
		pointInfo.measuredTime = measData.pointDateTime;
		
		return pointInfo;
	}



	/**
	 * Removes the most recently added recording marker. sendNewPoints adds the previous point's
	 * marker again along with the new one, so this prevents a duplicate there.
	 */
	private void deleteLastMarker() 
	{
		if(recTrackMarkers.size()!=0)
		{
			Marker marker  = recTrackMarkers.get(recTrackMarkers.size()-1);
			marker.remove();
			recTrackMarkers.remove(recTrackMarkers.size()-1);
		}
	}
	

	private void sendNewPoints() 
	{
		deleteLastMarker();
		// The first located point of a recording that began without coordinates gets a red start
		// arrow measured from 0,0.
		if(firstRecNullCoord && recPointsInfo.size() == 1 && isLineShowed)
		{
    		Location fLoc = new Location("");
    		fLoc.setLatitude(recPointsInfo.get(recPointsInfo.size() - 1).latitude);
    		fLoc.setLongitude(recPointsInfo.get(recPointsInfo.size() - 1).longitude);
    		
       		drawNullArrow(fLoc, Color.RED);
		}
			
		for(int i = 0; i<recPointsInfo.size(); i++)
		{
			MapPoint pointInfo = recPointsInfo.get(i);

			if(pointInfo.latitude != 0 && pointInfo.longitude != 0)
				addRecTrackMarkerToMap(pointInfo.pointID, pointInfo.latitude, pointInfo.longitude, pointInfo.value, pointInfo.radiationType);
			// Lines need at least two window entries. The recording flag stops drawTrackAdditions
			// from adding an end arrow, since the track is still growing.
			if(isLineShowed && recPointsInfo.size() > 1)
			{
				Location loc = new Location("pointLocation");
				loc.setLatitude(pointInfo.latitude);
				loc.setLongitude(pointInfo.longitude);
				
				boolean isLast = i+1 == recPointsInfo.size() ? true : false; 
			
				drawTrackAdditions(loc, isLast, Color.RED, true);
			}
		}
		// When the second point arrives after a null start, hiding and then showing all lines
		// rebuilds them from trackList and the database, and clears the flag.
		if(firstRecNullCoord && recPointsInfo.size() == 2 && isLineShowed)
		{
			setLinesVisible();
			setLinesVisible();	
			firstRecNullCoord = false;
		}
		// The camera follows the newest recording point only when no saved points or tracks are on
		// show. A point at 0 is ignored by the overload.
		if(!isTrackShowed  && !isPointsShowed )
			setBoundsRecTrack(
					recPointsInfo.get(recPointsInfo.size() - 1).latitude, 
					recPointsInfo.get(recPointsInfo.size() - 1).longitude);
		
	}
	

	/**
	 * Fits the camera around every recording marker with 100 px padding over the display size.
	 * Markers at (10, 20) and (11, 19) give a south-west corner of (10, 19) and a north-east
	 * corner of (11, 20).
	 */
	public void setBoundsRecTrack() 
	{
		if(recTrackMarkers !=null )
			if(recTrackMarkers.size()!=0)
			{
				
				double minLatVal = recTrackMarkers.get(0).getPosition().latitude;
				double minLongVal =  recTrackMarkers.get(0).getPosition().longitude;
				double maxLatVal = minLatVal;
				double maxLongVal =  minLongVal;
				for(Marker marker : recTrackMarkers)
				{

						double latVal = marker.getPosition().latitude;
						double longVal =  marker.getPosition().longitude;

							if(latVal<minLatVal && (latVal!=0))	
								minLatVal = latVal;
							else
								if(latVal>maxLatVal && latVal!=0)
									maxLatVal = latVal;
							
							if(longVal<minLongVal && longVal!=0)
								minLongVal = longVal;
							else
								if(longVal>maxLongVal && longVal!=0)
									maxLongVal = longVal;
						
					
				}
				
				southWestBound = new LatLng( minLatVal, minLongVal);
				northEastBound = new LatLng( maxLatVal, maxLongVal);
				
				//get screen size
				 DisplayMetrics displaymetrics = new DisplayMetrics();
				 getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				 int height = displaymetrics.heightPixels;
				 int width = displaymetrics.widthPixels;
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(
						new LatLngBounds(southWestBound, northEastBound), width, height, 100));
				
			}
		
	}
	
	public void setBoundsRecTrack(double latitude, double longitude) 
	{
		// Zero in either coordinate means no position, so the camera stays where it is.
		if(latitude!= 0 && longitude!=0)
		{
			map.animateCamera(CameraUpdateFactory.newLatLng(
		    		new LatLng(latitude, longitude)));
		}
	}
	
	/**
	 * Opens the window of the recording marker whose title equals the ID and centres the camera on
	 * it. The first match wins.
	 */
	public void showRecordingTrackPointInfo(int pointID)
	{
		for(Marker marker : recTrackMarkers)
		{
			if(Integer.parseInt(marker.getTitle()) == pointID)
			{
				marker.showInfoWindow();
				setBoundsRecTrack(marker.getPosition().latitude, marker.getPosition().longitude);
				break;
			}
		}
	}

	/**
	 * Same marker style as saved points, but tracked in recTrackMarkers so recording redraws can
	 * find it.
	 */
	private void addRecTrackMarkerToMap(int pointID, double latitude, double longitude, double value,
										String radiationType) 
	{
			Marker updatedMarker = map.addMarker(new MarkerOptions()
		    .position(new LatLng(latitude, longitude))
		    .title(String.valueOf(pointID))
		    .icon(BitmapDescriptorFactory.fromResource(getMarkerDrawable(value, radiationType))));
		
		recTrackMarkers.add(updatedMarker);
	}

	/**
	 * Feeds every stored point of the active recording to drawTrackAdditions in red. Cursor.isLast
	 * marks the final call that draws the buffer.
	 */
	private void drawLinesOfRecTrack() 
	{
			if(recTrackMarkers!=null && recTrackMarkers.size()!=0)
			{
				PointDataControl pointController = new PointDataControl(getActivity());
				pointController.open();
				Cursor data = pointController.fetchItemsByTrackID(SettingsSupport.getTrackID(getActivity()));
				data.moveToFirst();
				
				if(data != null)
				{
					data.moveToFirst();
					while (!data.isAfterLast()) 
					{
						Location loc = new Location("pointLocation");
						loc.setLatitude(data.getDouble(data.getColumnIndex("coordsLatitude")));
						loc.setLongitude(data.getDouble(data.getColumnIndex("coordsLongitude"))	);
						
						drawTrackAdditions(loc, data.isLast(), Color.RED, true);
						
						data.moveToNext();
						
					}
				}
				data.close();
				pointController.close();
			}
	}
	
	

	/**
	 * Runs when a recording stops. It wipes the map, redraws the position marker, and replays the
	 * saved points or tracks from a snapshot. trackList is emptied first because recreatePoints
	 * adds each track again through showPoint.
	 */
	public void deleteAllRecTrackMarkers() 
	{
		saveLastLocation();

		
		map.clear();
		pointsInfo.clear();
		markerList.clear();
		
		clearLineArrays();
		
		drawCurrentLocationMarker();
		
		ArrayList<MapTrack> temp = (ArrayList<MapTrack>) trackList.clone();
	
		trackList.clear();
		// Nothing saved was on show, so every map button is hidden.
		if(temp.size()==0)
		{
			deleteLinesButton.setVisibility(View.GONE);
			deleteMarkersButton.setVisibility(View.GONE);
			exportKMZButton.setVisibility(View.GONE);
		}
		else
			recreatePoints( temp, isTrackShowed, showedPointID, isLineShowed );
	}


	/**
	 * Rebuilds the recording track from the database after a restore or a clear: it adds markers
	 * for located points, lines when they are on, and fits the camera when nothing else is shown.
	 */
	private void drawCurrentTrack() 
	{
		
		
		PointDataControl pointController = new PointDataControl(getActivity());
		pointController.open();
		MeasurementControl measController = new MeasurementControl(getActivity());
		measController.open();

		Cursor pointData = pointController.fetchItemsByTrackID(SettingsSupport.getTrackID(getActivity()));
		pointData.moveToLast();
		// An empty or missing result closes both controllers and draws nothing.
		if(pointData == null || pointData.getCount()==0)
		{
			pointController.close();
			measController.close();
			return;
		}
		
		// With an empty window the newest row seeds it, so the next change broadcast draws a
		// segment from that point.
		if(recPointsInfo.size()==0)
		{
			MeasurementData measData = measController .getLastMeasurement(pointData.getInt(pointData.
					getColumnIndex("pointID")));

			recPointsInfo.add(getMapPoint( pointData, measData));
		}
		
		pointData.moveToFirst();
		
		pointData.moveToFirst();
		while (!pointData.isAfterLast()) 
		{
			
			MeasurementData measData = measController .getLastMeasurement(pointData.getInt(pointData.
					getColumnIndex("pointID")));

			MapPoint pointInfo = getMapPoint( pointData, measData);
			
			
			//add marker on map
			if(pointInfo.latitude != 0 && pointInfo.longitude != 0)
				addRecTrackMarkerToMap(pointInfo.pointID, pointInfo.latitude, pointInfo.longitude,
										pointInfo.value, pointInfo.radiationType);
			if(isLineShowed)
			{
				Location loc = new Location("pointLocation");
				loc.setLatitude(pointInfo.latitude);
				loc.setLongitude(pointInfo.longitude);
				
				// The cursor's own isLast marks the final point, which makes drawTrackAdditions
				// draw the whole buffer.
				boolean isLast = pointData.isLast() ? true : false; 
				
	
				drawTrackAdditions(loc, isLast, Color.RED, true);
			}
			pointData.moveToNext();
		}
		deleteLinesButton.setVisibility(View.VISIBLE);
		if(!isTrackShowed   && !isPointsShowed )
			setBoundsRecTrack();
		
		pointController.close();
		measController.close();
	}
	
	/**
	 * Runs every second on the Timer thread and does nothing until a position marker exists. UI
	 * updates are posted to the view's thread.
	 */
	class RefreshData extends TimerTask
	{
		@Override
		public void run()
		{
			if(currentPosMarker!=null)
			{
				
				final Resources res = getActivity().
						getApplicationContext().getResources();
				
				getView().post(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						int markerColor = res.getColor(R.color.range_1);
						if(res != null)
						{
							// Picks the bubble colour from the reading's range 1 to 4. Any other
							// range keeps the range_1 colour set above.
							switch (receivedInfo.range) {
							case 1:
								markerColor = res.getColor(R.color.range_1);
								break;
							case 2:
								markerColor = res.getColor(R.color.range_2);
								break;
							case 3:
								markerColor = res.getColor(R.color.range_3);
								break;
							case 4:
								markerColor = res.getColor(R.color.range_4);
								break;
							}
							
						}
						
						setPointValue(markerColor);
					
						setStatisticError();
						setRadiationType();
						setThresholdValue();
						// Info windows are drawn as a snapshot image, so showing an open window
						// again makes the map redraw it with the new label text.
						if(currentPosMarker!=null && currentPosMarker.isInfoWindowShown())
							currentPosMarker.showInfoWindow();
					}
				});
			}
		}	
	}
	

	/**
	 * Gathers located points from every track into pointsInfo. Points mode exports this list, so
	 * this must run before exportKMZ. With no located point, no dialog opens.
	 */
	private void createExportDialog()
	{
		pointsInfo.clear();
		for(MapTrack track : trackList)
			for(MapPoint pointInf : track.pointsList)
				if(pointInf.latitude!=0 && pointInf.longitude!=0)
					pointsInfo.add(pointInf);
		
		if(pointsInfo.size()!=0)
		{
			ExportKMZDialogFragment trackNameDialog = new ExportKMZDialogFragment();
			trackNameDialog.show(getActivity().getSupportFragmentManager(), "export_file_name_dialog");
		}
	}
	
	public void exportKMZ(String fileName, String trackComment)
	{
		MapExportManager exportManager = new MapExportManager();  
		// Track mode exports the tracks with their summaries, and points mode exports the list
		// built by createExportDialog. With neither mode on, the default manager is used.
		if(isTrackShowed )
			exportManager =  new MapExportManager(null ,trackList, fileName, trackComment, getActivity());
		else if(isPointsShowed )
			exportManager 	= new MapExportManager( pointsInfo,  null, fileName, trackComment, getActivity());
		
		// The handler is bound to the looper of the calling thread, so results sent by the export
		// arrive there. The export list is cleared when any result arrives.
		Handler myHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{				
				super.handleMessage(msg);
				pointsInfo.clear();
				// arg1 carries the outcome code; only MapExportManager.SUCCESS counts as success.
				if(msg.arg1 == MapExportManager.SUCCESS)
				{
					Log.d("", "EXPORT SUCCESS");
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.success_export_message1), 
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.success_export_message2), 
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Log.d("", "EXPORT ERROR");
					Toast.makeText(getActivity(), 
							getResources().getString(R.string.error_export_title), 
							Toast.LENGTH_LONG).show();
				}
			}
		};
		exportManager.exportData(myHandler);
	}
}
