package com.lordalin.apps.gsecotest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordalin.apps.gsecotest.dbrecord.CreateNewTrackPointActivity;
import com.lordalin.apps.gsecotest.dbrecord.RecordDoseActivity;
import com.lordalin.apps.gsecotest.dbrecord.RecordPointActivity;
import com.lordalin.apps.gsecotest.dbrecord.RecordSessionActivity;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;
import com.lordalin.apps.gsecotest.scales.BatteryWidget;
import com.lordalin.apps.gsecotest.scales.ColumnWidget;
import com.lordalin.apps.gsecotest.scales.DigitalWidget;
import com.lordalin.apps.gsecotest.scales.LinearWidget;
import com.lordalin.apps.gsecotest.scales.ScaleWidget;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Live reading screen. It shows receiver data on one of four scales, and a menu takes the scale
 * area's place in the same parent. As ThresholdDelegate it recolours the point and dose threshold
 * labels.
 */
public class InfoRealTimeFragment extends SherlockFragment implements ThresholdDelegate{
	public final String TAG = "InfoRealTimeFragment";
	
	// Элементы макета, разбитие на группы, для того чтобы можно было сделать в меню такой макет же,
	// чтобы не дублировать код
	private View mainView, mainScaleView, menuView;
	
	// Шкалы
	private ScaleWidget scaleWidget; // шкала аналоговая
	private DigitalWidget digitalWidget; // шкала цифровая
	private ColumnWidget columnWidget; // шкала линейка (СТОЛБИКОВЫЕ ЯЧЕЙКИ)
	private LinearWidget linearWidget; // шкала линейная
	
	// Типы шкал
	private final int SCALE_TYPE_ANALOG = 0, SCALE_TYPE_DIGITAL = 1, SCALE_TYPE_COLUMN = 2, SCALE_TYPE_LINEAR = 3;
	
	// Кнопки
	private Button scaleButton, radiationTypeButton, menuButton;
	
	// Парамеры справа сверху
	private BatteryWidget batteryWidget; // батарейка
	private ImageView bluetoothImage; // иконка, которая обозначает cостояние подключения
	private TextView deviceTypeLabel, serialNumberLabel;
	
	// Общие параметры
	private TextView derThresholdValue, statisticalErrorValue, accumulatedDoseValue, doseAccumulationTimeValue, deThresholdValue;
	
	// Надписи для параметров
	private TextView derThresholdTitle, statisticalErrorTitle, accumulatedDoseTitle, doseAccumulationTimeTitle, deThresholdTitle,
		derThresholdUnitType, statisticalErrorUnitType, accumulatedDoseUnitType, deThresholdUnitType;
	
	private ReceivedInfo receivedInfo = null;
	private TrackManager trackManager = null;
	
	/**
	 * Created in onActivityCreated and cancelled in onDestroy.
	 */
	private Timer refreshTimer; // таймер
	
	private Receiver receiver = null; // посылаем команды
	
	/**
	 * Read from settings in onCreate and cleared in menuOpen.
	 */
	private boolean isFirstStart = false; // если приложение запускается в первый раз
	
	private ThresholdController thresholdController; // работа с порогами
	private BatteryController batteryController; // работа с батареей
	
	/**
	 * Follows receivedInfo.radiationType and is changed only in updateRadiation.
	 */
	private String radiationType = "gamma"; // текущий тип радиации
	/**
	 * One of the SCALE_TYPE constants, 0 to 3. Kept across rotation under "activeScale".
	 */
	private int activeScale = 0; // активная шкала (по умолчанию - аналоговая)
	/**
	 * 1 to 4 from changeRangeForScalesAtValue, or 0 when no branch matches.
	 */
	private int range = 1; // текущий диапазон на шкале
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset to "gamma" on every creation. If the receiver is already in beta, the first
		// refresh then sees a mismatch in updateRadiation and applies the beta buttons, labels and
		// scale colours again.
		this.radiationType = "gamma"; // по умолчанию всегда устанавливаем радиаци - гамма
		
		// Инициализируем данные
		this.receivedInfo = ReceivedInfo.getInstance(this.getActivity().getApplicationContext());
		
		// Инициализируем трэк менеджер
		this.trackManager = TrackManager.getInstance(this.getActivity().getApplicationContext());
		
		// Получим инстанс ресиверва
		this.receiver = Receiver.getInstance();
		
		// Контроллер порогов
		this.thresholdController = new ThresholdController(this.getActivity(), this);
		this.thresholdController.registerThresholdMsgHandler();
		
		// Контроллер батарейки
		this.batteryController = BatteryController.getInstance(this.getActivity());
		
		// Проверяем на первый запуск
		this.isFirstStart = SettingsSupport.isFirstStart(this.getActivity());
		
		// Восстанавливаем данные в случае смены ориентации
		if (savedInstanceState != null) {
			// Restored into the controller created just above, so this block must stay after its
			// construction. The keys match those written in onSaveInstanceState.
			this.thresholdController.thresholdExceeded = savedInstanceState.getDouble("thresholdExceeded");
			this.thresholdController.doseThresholdExceeded = savedInstanceState.getDouble("doseThresholdExceeded");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the returned view is attached by the fragment's container.
		View v = inflater.inflate(R.layout.info_real_time_fragment_bottom_panel, container, false);
		
		// Корневой layout
		this.mainView = v.findViewById(R.id.main_layout);
		
		// Получаем основной вью
		this.mainScaleView = v.findViewById(R.id.main_scale_layout); 
		
		// Из основного вью получаем Parent
		ViewGroup parentView = (ViewGroup) this.mainScaleView.getParent();
		
		// Вью меню
		this.menuView = inflater.inflate(R.layout.menu_view_2, parentView, false);
		
		// Устанавливаем лэйаут
		this.menuView.setLayoutParams(this.mainScaleView.getLayoutParams());
		
		// Проверяем активную шкалу
		this.activeScale = (savedInstanceState != null) ? savedInstanceState.getInt("activeScale") : SCALE_TYPE_ANALOG;
		
		// Кнопки (вызываем метод и проверяем флаг если в первый раз запускаем)
		setupButtons(v);
		
		// Шкалы и параметры (вызываем метод)
		setupScales(v);
		
		this.batteryWidget = (BatteryWidget) v.findViewById(R.id.battery_widget); // батарейка
		this.bluetoothImage = (ImageView) v.findViewById(R.id.top_panel_bluetooth); // Bluetooth лэйбл
		this.deviceTypeLabel = (TextView) v.findViewById(R.id.device_type_label); // device type (TERRA, STORA)
		this.serialNumberLabel = (TextView) v.findViewById(R.id.device_serial_number_label); // serial number устройств
		
		// Устанавливаем параметры
		this.derThresholdValue = (TextView) v.findViewById(R.id.derThresholdValue);
		this.statisticalErrorValue = (TextView) v.findViewById(R.id.statisticalErrorValue);
		this.accumulatedDoseValue = (TextView) v.findViewById(R.id.accumulatedDoseValue);
		this.doseAccumulationTimeValue = (TextView) v.findViewById(R.id.doseAccumulationTimeValue);
		this.deThresholdValue = (TextView) v.findViewById(R.id.deThresholdValue);
		
		// Надписи для параметров
		this.derThresholdTitle = (TextView) v.findViewById(R.id.derThresholdLabel);
		this.statisticalErrorTitle = (TextView) v.findViewById(R.id.statisticalErrorLabel);
		this.accumulatedDoseTitle = (TextView) v.findViewById(R.id.accumulatedDoseLabel);
		this.doseAccumulationTimeTitle = (TextView) v.findViewById(R.id.doseAccumulationTimeLabel);
		this.deThresholdTitle = (TextView) v.findViewById(R.id.deThresholdLabel);
		
		// unit_type (grey)
		this.derThresholdUnitType = (TextView) v.findViewById(R.id.derThresholdUnitType);
		this.statisticalErrorUnitType = (TextView) v.findViewById(R.id.statisticalErrorUnitType);
		this.accumulatedDoseUnitType = (TextView) v.findViewById(R.id.accumulatedDoseUnitType);
		this.deThresholdUnitType = (TextView) v.findViewById(R.id.deThresholdUnitType);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so menuView and every widget used below already exist.
		super.onActivityCreated(savedInstanceState);
		
		// КНОПКИ МЕНЮ (вызываем метод)
		setupMenuButtons();
		
		// Анимация свернутой кнопки, если в первый раз заходим
		if (this.isFirstStart) {
			((AnimationDrawable) this.menuButton.getBackground()).start();
		}
		
		// По умолчанию устанавливаем и шкалы и диапазоны на минимальное значение (1-й) диапазон
		setScalesRangeTo(1);
		
		// Обновляем данные
		refreshData();
		
		// Если уже подключено (в случае возврата)
		if (this.receiver.isConnected()) {
			// When returning to an existing connection, the connected state is applied at once
			// instead of waiting for a callback.
			deviceConnected();
		}
		
		// Инициализация таймера и его запуск
		this.refreshTimer = new Timer();
		// Starts with no delay and then runs every 500 ms, which is two refreshes per second.
		this.refreshTimer.schedule(mainTimerTask, 0, 500); // запустим таймер без задержки с периодом 0.5 c. (500 миллисекунд)
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Alerts that came in while the fragment was paused are shown once on resume. The flag is
		// cleared first so that a later resume does not show them again. 45 goes with the point
		// alert and 46 with the dose alert, the same pair stopped in onDestroy.
		if (this.thresholdController.pointAlertOnResume) {
			this.thresholdController.pointAlertOnResume = false;
			this.thresholdController.showThresholdAlertDialog(this.thresholdController.pointAlertText, ThresholdController.POINT_NOTIFICATION_ID);
		}
		
		if (this.thresholdController.doseAlertOnResume) {
			this.thresholdController.doseAlertOnResume = false;
			this.thresholdController.showThresholdAlertDialog(this.thresholdController.doseAlertText, ThresholdController.DOSE_NOTIFICATION_ID);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Завершаем таймер и работу с ним
		this.refreshTimer.cancel();
		// Cancelled first so no further ticks post refreshes onto views that are about to be
		// unbound.
		this.refreshTimer = null;
		
		// Очищаем превышения порогов при onDestroy, если есть
		this.thresholdController.stopThresholdSignalizationIfExists(ThresholdController.POINT_NOTIFICATION_ID);
		// Both kinds of threshold signalling, 45 for point and 46 for dose, are stopped so that
		// neither outlives the fragment.
		this.thresholdController.stopThresholdSignalizationIfExists(ThresholdController.DOSE_NOTIFICATION_ID);
		this.thresholdController.unregisterThresholdMsgHandler();
		
		// Освобождаем все приемники и то что связанно с батареей
		this.batteryController.release();
		
		// Освобождаем все ресурсы (для ОС)
		unbindDrawables(this.mainView);
		// Only a request to the runtime, which may ignore it.
		System.gc();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key names here must match the ones read back in onCreate and onCreateView.
		outState.putInt("activeScale", this.activeScale);
		// Сохраняем порог
		outState.putDouble("thresholdExceeded", this.thresholdController.thresholdExceeded);
		outState.putDouble("doseThresholdExceeded", this.thresholdController.doseThresholdExceeded);
	}	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Инициализация всех обработчиков кнопок scaleButton, radiationTypeButton, menuButton
	 * @param v - View фрагмента
	 */
	private void setupButtons(View v) {
		// Создаем кнопку и назначаем обработчик
		this.scaleButton = (Button) v.findViewById(R.id.scale_button);
		this.scaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Меняем шкалу на следующую
				scaleChange();
			}
		});
		
		// Кнопка смены радиации
		this.radiationTypeButton = (Button) v.findViewById(R.id.radiation_button);
		this.radiationTypeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Меняем радиацию (гамма на бета и наоборот)
				changeRadiationType();
			}
		});
		
		// Кнопка меню
		this.menuButton = (Button) v.findViewById(R.id.menu_button);
		// The animated background is used only on first start. onActivityCreated casts this
		// background to AnimationDrawable, so that resource must stay an animation.
		this.menuButton.setBackgroundResource(this.isFirstStart ? R.drawable.menu_button_animation : R.drawable.menu_button_back);
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Открываем меню
				Button menuButton = (Button) v; // получаем кнпоку 
				// Replacing the animated background with the static one ends the first-start
				// animation for good.
				menuButton.setBackgroundResource(R.drawable.menu_button_back);
				menuOpen(); // показываем меню
			}
		});
	}
	
	
	/**
	 * Настройка шкал (аналоговой, цифровой, столбиковой, линейной)
	 * Если активная шкала отлична от аналоговой, то аналоговую мы сразу скроем
	 * @param v - View фрагмента
	 */
	private void setupScales(View v) {
		// Инициализация различных шкал
		this.scaleWidget = (ScaleWidget) v.findViewById(R.id.scale_widget); // аналоговая
		this.digitalWidget = (DigitalWidget) v.findViewById(R.id.digital_widget); // цифровая
		this.columnWidget = (ColumnWidget) v.findViewById(R.id.column_widget); // собственно столбиковая |   3-я шкала
		this.columnWidget.downAllToZero();
		this.linearWidget = (LinearWidget) v.findViewById(R.id.linear_widget);
		// Если активная шкала отлчная от аналоговой
		if (activeScale != SCALE_TYPE_ANALOG) {
			this.scaleWidget.setVisibility(View.INVISIBLE); // скрываем аналоговую шкалу
			
			// scaleButton is assigned in setupButtons, so onCreateView must call setupButtons
			// before setupScales. activeScale must already be restored, because it picks the
			// visible widget. Each scale gets the same button background that scaleChange sets for
			// it, so a restored screen matches one reached by pressing.
			if (this.activeScale == SCALE_TYPE_DIGITAL) { // если активная цифровая шкала, то
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_equalizer); // ставим 
				this.digitalWidget.setVisibility(View.VISIBLE);
			}
			else if (this.activeScale == SCALE_TYPE_COLUMN) { 
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_linear); // ставим кнопку на линейку
				this.columnWidget.setVisibility(View.VISIBLE);
			}
			else if (this.activeScale == SCALE_TYPE_LINEAR) {
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_analog); // ставим кнопку на аналоговую шкалу
				this.linearWidget.setVisibility(View.VISIBLE);
			}	
		}
	}
	
	
	/**
	 * Метод инициализации кнопок в меню (кроме свернуть (меню))
	 */
	private void setupMenuButtons() {
		// Кнопка подключения Bluettoth
		final Button disconnectDeviceButton = (Button) this.menuView.findViewById(R.id.menu_button_bluetooth);
		
		// Анимация
		if (this.isFirstStart) {
			// animateConnectButton casts this background to AnimationDrawable, so the animated
			// resource must be set whenever isFirstStart is true.
			disconnectDeviceButton.setBackgroundResource(R.drawable.menu_row_animation);
		}
		
		// The click resets the row to its static background, stopping any first-start animation,
		// then toggles the connection and closes the menu.
		disconnectDeviceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Установим бэкграунд
				disconnectDeviceButton.setBackgroundResource(R.drawable.menu_row);
				// Нажимаем на кнопку подключения / отключения 
				connectionButtonPress();
				// Закрываем меню
				menuClose();
			}
		});
		
		// Кнопка записи точки (фиксации значений; сохранить точку ДЭР/БЭР)
		final Button recordPointButton = (Button) this.menuView.findViewById(R.id.menu_button_save_der);
		// A point is recorded only while connected. Otherwise the press just closes the menu.
		recordPointButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Если подключены
				if(receiver.isConnected()) {
					// Показываем
					showRecordPoint();
				}
				// Закрываем меню
				menuClose();
			}
		});
		
		// Кнопка фиксации дозы (сохранить дозу ГАММА)
		final Button recordDoseButton = (Button) this.menuView.findViewById(R.id.menu_button_save_dose);
		recordDoseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Если подключены
					if(receiver.isConnected()) {
						// Показываем Record Dose
						if (radiationType.equals("gamma") && !receivedInfo.deviceType.equals("STORA")) {
							// Dose can be recorded only for gamma on a device that is not STORA. A
							// beta reading on another device gets one message, and a STORA device
							// always gets the STORA message. The menu closes in every case.
							showRecordDose();
						}
						// STORA
						else if(!receivedInfo.deviceType.equals("STORA")){
							Toast.makeText(getActivity(), R.string.menu_cant_record_dose, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getActivity(), R.string.menu_cant_record_dose_stora, Toast.LENGTH_LONG).show();
						}					
					}
					
					// Закрываем меню
					menuClose();
				}
		});	
		
		// Кнопка записи сессии (сохранить сессию)
		final Button recordSessionButton = (Button) this.menuView.findViewById(R.id.menu_button_reset_dose);
		recordSessionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Если подключены
					if(receiver.isConnected()) {
						// Вызываем запись сессии
						if (radiationType.equals("gamma") && !receivedInfo.deviceType.equals("STORA")) {
							// Same rule as recording a dose: gamma on a device that is not STORA.
							// Otherwise one of two messages is shown, chosen by device type.
							showRecordSession();
						}
						else if(!receivedInfo.deviceType.equals("STORA")){
							Toast.makeText(getActivity(), R.string.menu_cant_reset_dose, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getActivity(), R.string.menu_cant_record_dose_stora, Toast.LENGTH_LONG).show();
						}
	
					}
					
					// Закрываем меню
					menuClose();
				}
		});
		
		// Кнопка сброса измерений
		final Button resetMeasuringButton = (Button) this.menuView.findViewById(R.id.menu_button_reset_measuring);
		resetMeasuringButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (receiver.isConnected()) {
					// The reset command is sent only while connected.
					receiver.resetMeasuring();
				}
				// Закрываем меню
				menuClose();
			}
		});
	}
	
	
	/**
	 * Метод который вызывается для освобождения памяти при уничтожении фрагмента 
	 * @param view - View, который освобождаем
	 */
	private void unbindDrawables(View view) {
		// Clears the drawable's callback so it no longer holds a reference to the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Children are handled before removeAllViews. After that call getChildCount returns 0 and
		// the recursion would reach nothing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			((ViewGroup) view).removeAllViews();
		}
	}
	
	
	/*********************************** Bluetooth подключение *****************************************************************/

	/**
	 * Показ окна фиксации точки
	 */
	private void showRecordPoint() {
		Intent recordPoint;
		// Если не взят трек
		int trackID = SettingsSupport.getTrackID(this.getActivity());
		// A track ID of 0 means no active track, so a plain point is recorded. Otherwise the point
		// is added to the track with its own timestamp.
		if (trackID == 0) {
			// Берем активити фиксации точки
			recordPoint = new Intent(this.getActivity(), RecordPointActivity.class);
		}
		else {
			// А здесь активити вносим в трек точку
			recordPoint = new Intent(this.getActivity(), CreateNewTrackPointActivity.class);
			Date pointDateTime = new Date();
			recordPoint.putExtra("trackID", trackID);
			// Milliseconds since the epoch, taken when the record screen is opened.
			recordPoint.putExtra("pointDateTime", pointDateTime.getTime());
		}
		// Передаем значения - в обоих случаях одинаковые
		recordPoint.putExtra("pointValue", this.receivedInfo.pointValue);
		recordPoint.putExtra("statisticalError", this.receivedInfo.statisticalError);
		recordPoint.putExtra("radiationType", this.receivedInfo.radiationType);
		recordPoint.putExtra("coordsLatitude", this.receivedInfo.coordsLatitude);
		recordPoint.putExtra("coordsLongitude", this.receivedInfo.coordsLongitude);
		recordPoint.putExtra("deviceType", this.receivedInfo.deviceType);
		recordPoint.putExtra("serialNumber", this.receivedInfo.serialNumber);
		recordPoint.putExtra("reliableInformation", this.receivedInfo.reliableInformation);
		// Далее смотрим, чтобы у нас текущий уровень фона был выше минимального и
		if (this.receivedInfo.pointValue >= this.thresholdController.minPointThreshold && this.thresholdController.currentPointThreshold != null) {
			// Передаем активити уровень фона и 
			recordPoint.putExtra("thresholdValue", this.thresholdController.currentPointThreshold.value);
		}else {
			// если порог ниже, то его вообще как бы нет
			recordPoint.putExtra("thresholdValue", 0);
		}
		
		// Начинаем фиксацию точки
		this.getActivity().startActivity(recordPoint);	
	}
	
	
	/**
	 * Показ окна фиксации дозы
	 */
	private void showRecordDose() {
		// Интент фиксации дозы 
		Intent recordDose = new Intent(this.getActivity(), RecordDoseActivity.class);
		// Передаем значения
		recordDose.putExtra("doseValue", this.receivedInfo.doseValue); // доза
		recordDose.putExtra("doseAccumulationTime", this.receivedInfo.doseAccumulationTime); // время замера дозы
		recordDose.putExtra("deviceType", this.receivedInfo.deviceType); // тип устройства
		recordDose.putExtra("serialNumber", this.receivedInfo.serialNumber); // сериальный номер
		recordDose.putExtra("coordsLongitude", this.receivedInfo.coordsLongitude); // долготу
		recordDose.putExtra("coordsLatitude", this.receivedInfo.coordsLatitude); // широту
		// Проверяем нужно ли проверять порог
		if (this.receivedInfo.doseValue >=	this.thresholdController.minDoseThreshold && this.thresholdController.currentDoseThreshold != null) {
			// A threshold is passed only when the dose reaches minDoseThreshold and a current
			// threshold exists. Otherwise 0 is sent to mean "no threshold", the same rule applied
			// to a point.
			recordDose.putExtra("thresholdValue", this.thresholdController.currentDoseThreshold.value);
		}else{
			recordDose.putExtra("thresholdValue", 0);
		}	
		// Открываем activity
		this.getActivity().startActivity(recordDose);	
	}
	
	
	/**
	 * Процесс сохранения сессии, вызов диалогового окна
	 */
	private void showRecordSession() {
		// В слсучае dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// Название диалога
		builder.setTitle(R.string.session_reset_dialog_title);
		// Сообщение
		builder.setMessage(R.string.session_reset_dialog_message);
		// Позитив
		builder.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			// The dialog is not cancelable, so only Yes or No closes it. Only Yes opens the
			// session screen.
			public void onClick(DialogInterface dialog, int id) {
				// Показываем как фиксация точки или дозы
				Intent recordSession = new Intent(getActivity(), RecordSessionActivity.class);
				getActivity().startActivity(recordSession);
			}
		});
		// Нет (ничего не делаем)
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Ничего не делаем
			}
		});
		// Показываем его
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	
	/**
	 * Нажатие кнопки подключения
	 * 1) если мы подключены (isConnected()), то появляется окно, которое 
	 * спрашивает пользователя, хочет ли он отключиться от устройства
	 * 2) если мы НЕ подключены (NOT(isConnected())), то начинаем прием данных
	 */
	private void connectionButtonPress() {
		if (this.receiver.isConnected()) {
			// Спрошанные объекта окна, работаем с окном, как с Activity)
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			// Название диалога
			builder.setTitle(R.string.do_you_want_to_disconnect);
			// Позитив
			builder.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				// The dialog is not cancelable, so only Yes or No closes it. Only Yes stops
				// receiving.
				public void onClick(DialogInterface dialog, int id) {
					receiver.stopReceiving();
				}
			});
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Ничего не делаем
				}
			});
			// Open dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			this.receiver.startReceiving();
		}
	}
	
	
	/**
	 * Метод, вызывающийся при подлючении к устройству
	 */
	public void deviceConnected() {
		// Ставим флаг, чтобы моб. устройство не уходило в спящий режим
		this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Обновляем иконку (картинку вверху) 
		this.bluetoothImage.setImageResource(R.drawable.top_panel_bluetooth);
		
		// Если устройство равно TERRA
		if (this.receivedInfo.deviceType.equals("TERRA")) {
			// Other device types leave the label text as it was.
			this.deviceTypeLabel.setText(R.string.device_type_terra);
		}
		// Если устройство равно STORA
		else if (this.receivedInfo.deviceType.equals("STORA")) {
			// STORA has no dose values, so the dose labels are hidden for as long as it is
			// connected.
			this.deviceTypeLabel.setText(R.string.device_type_stora);		
			
			// Скрываем все кнопки дозы
			hideDoseLabels();
		}
		//если подключено устройство Sapiens
		else if(this.receivedInfo.deviceType.equals("Sapiens")){
			this.deviceTypeLabel.setText(R.string.device_type_sapiens);
		}
			
		// Устанавливаем текст серийного номера
		this.serialNumberLabel.setText(this.receivedInfo.serialNumber);
		
		// Sapiens gets no radiation switch. setSideButtonsHidden applies the same rule, so closing
		// the menu does not bring the button back.
		if(this.receivedInfo.deviceType.equals("Sapiens")){
			this.radiationTypeButton.setVisibility(View.INVISIBLE);}
		else{this.radiationTypeButton.setVisibility(View.VISIBLE);}
		
		// Запускаем проверку батарейки
		this.batteryController.start();
		
		// Меняем кнопку в сплывашке и надпись на "Отключиться | Disconnect"
		TextView menuLabelBluetoothText = (TextView) this.menuView.findViewById(R.id.menu_label_bluetooth);
		// The menu row now offers disconnect. deviceDisconnected switches it back.
		menuLabelBluetoothText.setText(R.string.menu_disconnect);
		
		// Меняем картинку
		this.menuView.findViewById(R.id.connection_row_background).setBackgroundResource(R.drawable.menu_disconnect_row);
	}
	
	
	
	/**
	 * Метод, вызывавающийся при отключении к устройству
	 */
	public void deviceDisconnected() {
		// Снимаем флаг, запрещающий моб. устройству уходить в спящий режим
		this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Обновляем иконку bluetooth (вверху - по центру)
		this.bluetoothImage.setImageResource(R.drawable.top_panel_bluetooth_off);
		
		// Возвращаем кнопку изменения радиации на гамму
		this.radiationTypeButton.setBackgroundResource(R.drawable.radiation_button_gamma);
		// Показываем кнопку смены 
		this.radiationTypeButton.setVisibility(View.VISIBLE);
		
		// Устанавливаем тип водства на nil
		this.deviceTypeLabel.setText("");
		
		// Устанавливаем сериальный номер на nil
		this.serialNumberLabel.setText("");
		
		// Останавливаем проверку батарейки
		this.batteryController.stop();
		
		// Обновляем отображение данных
		refreshData();
		
		// Устанавливаем все шкалы на ноль
		setScalesValueTo(0);
		// This zeroing comes after refreshData, which writes the last received value onto the
		// scales. If the order were reversed, the scales would keep showing that value after
		// disconnect.
		columnWidget.downAllToZero();
		
		// Показываем всё (кривонько)
		showDoseLabels();
		
		// Меняем надпись в сплывашке и на "Подключиться | Connect"
		TextView menuLabelSaveConnectionText = (TextView) this.menuView.findViewById(R.id.menu_label_bluetooth);
		menuLabelSaveConnectionText.setText(R.string.menu_connect);
		
		// Вернуть предыдущие настройки сохранения (возможно оно сохраняло записи бета)
		TextView menuLabelSaveDerText = (TextView) this.menuView.findViewById(R.id.menu_label_save_der);
		// The save label may still read beta from an earlier beta session, so it returns to gamma
		// along with the button.
		menuLabelSaveDerText.setText(R.string.menu_save_gamma);
		
		// Меняем картинку
		this.menuView.findViewById(R.id.connection_row_background).setBackgroundResource(R.drawable.menu_connect_row);
	}
	
	
	
	/************************************* Работа с шкалами ******************************************************************************/
	
	
	/**
	 * Кнопка рардиации переключающая радиацию, которая изменяет цвета 
	 * и настраивает соответствующим образом цвета ОСтальных шкал
	 */
	private void changeRadiationType() {	
		// Вызываем метод у рсивера
		this.receiver.changeRadiationType();
		
		
		// Вызываем метод до изменения радиации (если все сделано верно - изменится в следующем вызове метода refreshData())
		columnWidget.downAllToZero();
		// The local radiationType is not changed here. updateRadiation picks up the new
		// receivedInfo.radiationType on a later refresh. Track parameters are adjusted only while
		// a track is active, meaning the track ID is not 0.
		if (SettingsSupport.getTrackID(this.getActivity()) != 0) {
			this.trackManager.activateParamsAfterChangingRadiationType();
		}
	}
	
	/**
	 * Метод, вызывающийся при изменении радиации и устанавливающий определенные параметры
	 * @param radiationType - название типа радиации ("beta" в нижнем регистре)
	 */
	public void radiationTypeChanged(String radiationType) {
		// Изменилось на БЭТА
		if (radiationType.equals("beta")) {
			// Устанавливаем кнопочку на БЭТА
			this.radiationTypeButton.setBackgroundResource(R.drawable.radiation_button_beta);
			// Beta has no dose, so the dose labels are hidden and the save row reads beta.
			this.derThresholdTitle.setText(R.string.threshold_in_beta);
			
			// Сразу скрываем кнопочки на доле (так как БЭТА мерять доли не нужно)
			hideDoseLabels();
			// Меняем надпись в сплывашеке и ставим "Сохранить БЭТА | Save BETA"
			TextView menuLabelSaveDerText = (TextView) this.menuView.findViewById(R.id.menu_label_save_der);
			menuLabelSaveDerText.setText(R.string.menu_save_beta);
		}
		// Изменилось на ГАММА
		else {
			// Все тоже самое только наоборот, даже дублирую код
			this.radiationTypeButton.setBackgroundResource(R.drawable.radiation_button_gamma);
			this.derThresholdTitle.setText(R.string.threshold_in_der_label);
			
			// Если тип не STORA то показываем кнопки (так как в STORA не должно быть, а в TERRA должно ) (В STORA нет)
			if (!this.receivedInfo.deviceType.equals("STORA")) {
				// On a STORA device the dose labels stay hidden even after switching back to
				// gamma.
				showDoseLabels();
			}
			
			// Меняем надпись - на "Сохранить ГАММА" Save GAMMA
			TextView menuLabelSaveDerText = (TextView) this.menuView.findViewById(R.id.menu_label_save_der);
			menuLabelSaveDerText.setText(R.string.menu_save_gamma);
		}
	}
	
	
	/**
	 * Скрытие кнопочек дозы (для STORA и для бета-радиации, где кнопочки дозы не нужны)
	 */
	private void hideDoseLabels() {
		// Скрываем все
		this.accumulatedDoseValue.setVisibility(View.INVISIBLE);
		// INVISIBLE rather than GONE keeps the space, so the rest of the layout does not shift.
		this.accumulatedDoseTitle.setVisibility(View.INVISIBLE);
		this.accumulatedDoseUnitType.setVisibility(View.INVISIBLE);
		this.doseAccumulationTimeValue.setVisibility(View.INVISIBLE);
		this.doseAccumulationTimeTitle.setVisibility(View.INVISIBLE);
		this.deThresholdValue.setVisibility(View.INVISIBLE);
		this.deThresholdTitle.setVisibility(View.INVISIBLE);
		this.deThresholdUnitType.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Открытие кнопочек дозы
	 */
	private void showDoseLabels() {
		// Показываем все
		this.accumulatedDoseValue.setVisibility(View.VISIBLE);
		this.accumulatedDoseTitle.setVisibility(View.VISIBLE);
		this.accumulatedDoseUnitType.setVisibility(View.VISIBLE);
		this.doseAccumulationTimeValue.setVisibility(View.VISIBLE);
		this.doseAccumulationTimeTitle.setVisibility(View.VISIBLE);
		this.deThresholdValue.setVisibility(View.VISIBLE);
		this.deThresholdTitle.setVisibility(View.VISIBLE);
		this.deThresholdUnitType.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Нажатие кнопки меню, показать его
	 */
	private void menuOpen() {
		// Скрываем всё
		setScalesHidden(true);
		setSideButtonsHidden(true);
		// Показываем (а может потом и прячем)
		setMenuHidden(false);
		
		// Кнопка анимируется только при первом запуске приложения
		if (this.isFirstStart) {
			// The flag is written to settings and cleared here, so the first-start animations play
			// in only one session.
			animateConnectButton();
			SettingsSupport.setFirstStart(false, this.getActivity());
			this.isFirstStart = false;
		}
	}
	
	/**
	 * Закрытие меню (возврат состояния меню в предыдущее)
	 */
	private void menuClose() {
		// Скрыть меню и показать всё
		setMenuHidden(true);
		// The menu is removed first so that mainScaleView is back in its parent before the scales
		// are made visible.
		setScalesHidden(false);
		setSideButtonsHidden(false);
		
		// The analog scale's threshold lines are redrawn after it comes back into view.
		this.scaleWidget.drawThresholdLines();
	}
	
	/**
	 * Скрыть или показать шкалы
	 * @param bool - скрыть всё или показать
	 */
	private void setScalesHidden(boolean bool) {
		// Инт переменная
		int scaleVisibility;
		// В зависимости от значения bool мы скрываем или показываем всё
		switch(this.activeScale) {
			case SCALE_TYPE_ANALOG:
				// While disconnected, the analog scale is set to 0 each time it is hidden or
				// shown.
				scaleVisibility = (bool) ? View.INVISIBLE : View.VISIBLE;
				this.scaleWidget.setVisibility(scaleVisibility);
				// Разделяем функционал
				if (!this.receiver.isConnected()) {
					this.scaleWidget.setValue(0);
				}
				break;
			case SCALE_TYPE_DIGITAL:
				scaleVisibility = (bool) ? View.INVISIBLE : View.VISIBLE;
				this.digitalWidget.setVisibility(scaleVisibility);
				break;
			case SCALE_TYPE_COLUMN:
				scaleVisibility = (bool) ? View.INVISIBLE : View.VISIBLE;
				this.columnWidget.setVisibility(scaleVisibility);
				break;
			case SCALE_TYPE_LINEAR:
				scaleVisibility = (bool) ? View.INVISIBLE : View.VISIBLE;
				this.linearWidget.setVisibility(scaleVisibility);
				break;
		}
	}
	
	/**
	 * Метод в зависимости от значения bool скрывает или показывает боковые кнопки
	 * @param bool - bool параметр отвечающий за скрытие кнопок или их показ
	 */
	private void setSideButtonsHidden(boolean bool) {
		// Если тип устройства это SAPIENS
		boolean isSapiens = receivedInfo.deviceType.equals("Sapiens");
		// Показываем лимо кнопку RadiationType 
		this.radiationTypeButton.setVisibility((!bool && !isSapiens) ? View.VISIBLE : View.INVISIBLE);
		// Скрываем или показываем шкалу
		this.scaleButton.setVisibility((bool) ? View.INVISIBLE : View.VISIBLE);
		// Скрываем или показываем кнопку меню
		this.menuButton.setVisibility((!bool) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Показывает меню или убирает
	 * @param bool - bool параметр отвечающий за скрытие или показ
	 */
	private void setMenuHidden(boolean bool) {
		// Если надо скрыть меню
		if (bool) {
			// берем lparent
			ViewGroup parentView = (ViewGroup) this.menuView.getParent();
			// Получаем его индекс на главном layout-е
			int menuIndexInParentView = parentView.indexOfChild(this.menuView);
			// Убираем меню
			parentView.removeView(this.menuView);
			// добавляем на это место основной контент
			parentView.addView(this.mainScaleView, menuIndexInParentView);
		}
		// Если надо показать меню
		else {
			// Основной parent
			ViewGroup parentView = (ViewGroup) this.mainScaleView.getParent();
			// Получаем индекс основного лэйаута
			int mainViewID = parentView.indexOfChild(this.mainScaleView);
			// Убираем основной контент
			parentView.removeView(this.mainScaleView);
			// добавляем меню где был основной контент
			parentView.addView(this.menuView, mainViewID);
			// назначаем событие для кнопки закрытия
			Button menuClose = (Button) this.menuView.findViewById(R.id.menu_button_close);
			// Set on every opening; each call replaces the previous listener on the same button.
			menuClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing reads menuView's parent, so it relies on the menu being attached at
					// this point.
					menuClose();						
				}
			});
		}
	}
	
	/**
	 * Запуск анимации кнопки подключения
	 */
	private void animateConnectButton() {
		
			// Получаем кнопку подключения (отключения)
			Button disconnectDeviceButton = (Button) this.menuView.findViewById(R.id.menu_button_bluetooth);
			
			// получаем его анимацию
			AnimationDrawable menuRowAnimation = (AnimationDrawable) disconnectDeviceButton.getBackground();
			
			// Стартуем анимацию
			menuRowAnimation.start();
	}
	
	
	
	/**
	 * Метод для изменения шкалы на следующую
	 */
	private void scaleChange() {
		// В зависимости от шкалы меняем на другую
		switch (this.activeScale) {
			// Press order cycles analog, digital, column, linear, then back to analog. Each step
			// hides the old widget and shows the new one.
			case SCALE_TYPE_ANALOG: 
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_equalizer);
				this.activeScale = SCALE_TYPE_DIGITAL;
				this.scaleWidget.setVisibility(View.INVISIBLE);
				this.digitalWidget.setVisibility(View.VISIBLE);
				break;
			case SCALE_TYPE_DIGITAL: 
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_linear);
				this.activeScale = SCALE_TYPE_COLUMN;
				this.digitalWidget.setVisibility(View.INVISIBLE);
				this.columnWidget.setVisibility(View.VISIBLE);
				break;
			case SCALE_TYPE_COLUMN: 
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_analog);
				this.activeScale = SCALE_TYPE_LINEAR;
				this.columnWidget.setVisibility(View.INVISIBLE);
				this.linearWidget.setVisibility(View.VISIBLE);
				break;
			case SCALE_TYPE_LINEAR: 
				this.scaleButton.setBackgroundResource(R.drawable.scale_button_digital);
				this.activeScale = SCALE_TYPE_ANALOG;
				this.linearWidget.setVisibility(View.INVISIBLE);
				this.scaleWidget.setVisibility(View.VISIBLE);
				// Threshold lines are redrawn when the analog scale is shown again.
				this.scaleWidget.drawThresholdLines();
				break;
		}
	}	
	
	
	
	/**
	 * Устанавливаем диапазон newRange на всех шкалах
	 * @param newRange - новый диапазон
	 */
	private void setScalesRangeTo(int newRange) {
		// All four scales always share one range, which is also stored in receivedInfo.range.
		this.scaleWidget.rangeChange(newRange);
		this.digitalWidget.rangeChange(newRange);
		this.columnWidget.rangeChange(newRange);
		this.linearWidget.rangeChange(newRange);
		// Общий диапазон
		this.receivedInfo.range = newRange;
	}
	
	/**
	 * Меняем диапазон на всех шкалах на корректный для записанного (получаемого) значения
	 * Если значения диапазона соответствуют, диапазоны не меняются
	 * @param value - значение, для которого будет проверка диапазона
	 * @return int - значение соответствующего диапазона
	 */
	private int changeRangeForScalesAtValue(double value) {
		// Если гамма
		int newRange = 0;
		
		// Chooses a scale range from the point value. Gamma: 0.5 gives 1, 50 gives 2, 500 gives 3,
		// 1500 gives 4. Beta uses bounds ten times smaller: 0.05 gives 1, 0.5 gives 2, 5 gives 3,
		// 20 gives 4. Any other radiationType leaves newRange at 0.
		if (this.radiationType.equals("gamma")) {
			if (value <= 1) {
				newRange = 1;
			}
			else if (value > 1 && value < 100) {
				newRange = 2;
			}
			else if (value >= 100 && value < 1000) {
				newRange = 3;
			}
			else if (value >= 1000) {
				newRange = 4;
			}
		}
		// иначе бета
		else if (this.radiationType.equals("beta")) {
			if (value <= 0.1) {
				newRange = 1;
			}
			else if (value > 0.1 && value < 1) {
				newRange = 2;
			}
			else if (value >= 1 && value < 10) {
				newRange = 3;
			}
			else if (value >= 10) {
				newRange = 4;						
			}
		}
		// Если не совпадают, то меняем диапазоны на всех шкалах, для нужных нам
		if (this.scaleWidget.range != newRange) {
			setScalesRangeTo(newRange);
		}
		return newRange;
	}
	
	/**
	 * Устанавливаем значение value на все шкалы
	 * @param value - значение, которое устанавливаем
	 */
	private void setScalesValueTo(double value) {
		this.linearWidget.setValue(value);
		this.scaleWidget.setValue(value);
		this.digitalWidget.setValue(value);
		this.columnWidget.setValue(value);
	}
	
	
	/************************************************ Обновления данных ***************************************************/
	
	// Обновляем информацию о типе радиации (если изменилось)
	private void updateRadiation() {
		// Проверяем на изменение радиации
		if (!this.radiationType.equals(this.receivedInfo.radiationType)) {
			// Обновляем тип радиации
			this.radiationType = this.receivedInfo.radiationType;
			// Меняем кнопки и параметры
			this.radiationTypeChanged(this.radiationType);
			
			// И шкалам устанавливаем радиацию
			this.scaleWidget.setRadiationType(this.radiationType);
			this.digitalWidget.setRadiationType(this.radiationType);
			this.columnWidget.setRadiationType(this.radiationType);
			this.linearWidget.setRadiationType(this.radiationType);
			
			// Изменяем unit_type
			if (this.radiationType.equals("gamma")) {
				// The threshold beside it is always in micro units, whatever the range.
				this.derThresholdUnitType.setText(R.string.unit_type_gamma_micro);
			}
			else if (this.radiationType.equals("beta")) {
				this.derThresholdUnitType.setText(R.string.unit_type_beta);
			}	
		}
	}
	
	// Обновление времени накопления дозы в формате ЧЧ:ММ:СС
	private void updateDoseAccumulationTime() {
		// Splits a count of seconds into hours, minutes and seconds. 3725 s becomes 1 h, 2 min, 5
		// s, shown as "01:02:05". Hours are not wrapped at 24, so 90000 s shows "25:00:00".
		int seconds = this.receivedInfo.doseAccumulationTime;
		// Получим часы и минуты
		int hours = seconds / 60 / 60;
		int minutes = (seconds / 60) % 60;
		seconds = seconds - hours * 60 * 60 - minutes * 60;
		String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		
		this.doseAccumulationTimeValue.setText(time);
	}
	
	// Обновление информации об устройстве
	private void updateDeviceInfo() {
		this.batteryWidget.setEnergy(this.receivedInfo.batteryAccumulator);
		// Called on every refresh, after the widget is updated with the latest charge.
		this.batteryController.checkBattery(); // проверим на то, сколько у нас батарейка, если меньше определенной цифры, появится сплывашка
		
		// White marks reliable information, grey unreliable. Value, title and unit always share
		// one colour.
		int statisticalErrorColor = 0x0;
		if (this.receivedInfo.reliableInformation) {
			statisticalErrorColor = Color.parseColor("#ffffff");
		}
		else {
			statisticalErrorColor = Color.parseColor("#888888");
		}
		this.statisticalErrorValue.setTextColor(statisticalErrorColor);
		this.statisticalErrorTitle.setTextColor(statisticalErrorColor);
		this.statisticalErrorUnitType.setTextColor(statisticalErrorColor);
	}
	
	// Обновление данных
	public void refreshData() {
		// mainView is null until onCreateView has run. Until then nothing is touched.
		if (this.mainView != null) {
			// Проверка диапазона
			this.range = changeRangeForScalesAtValue(this.receivedInfo.pointValue);
			
			// Устанавливаем значение для различных шкал
			this.setScalesValueTo(this.receivedInfo.pointValue);
			
			// Изменение радиации и времени замера дозы
			this.updateRadiation(); // обновление радиации (если изменилось)
			this.updateDoseAccumulationTime(); // вызываем метод обновления значения времени замера дозы
			this.updateDeviceInfo(); // иконка батарейки, изменение цвета для статистической ошибки
			
			// Обновляем пороги
			this.thresholdController.refreshThresholds();
			// Thresholds are reloaded before being checked against the current dose and point
			// values, and the lines are drawn last.
			this.thresholdController.correctDoseThreshold(this.receivedInfo.doseValue);
			this.thresholdController.correctPointThreshold(this.receivedInfo.pointValue);
			// Нарисовать пороги
			this.drawThresholds();
			
			// Rounded to a whole number, so 12.6 shows "13". Formatting uses the default locale,
			// so the separator in other values may be a comma.
			this.statisticalErrorValue.setText(String.format("%.0f", this.receivedInfo.statisticalError));
			
			// Three decimals, so 0.12345 shows "0.123".
			this.accumulatedDoseValue.setText(String.format("%.3f", this.receivedInfo.doseValue));
			
			
		}
	}
	
	/**
	 * Переключение цвета на белый для фона
	 */
	@Override
	public void updateToNoPointThreshold() {
		this.derThresholdTitle.setTextColor(Color.WHITE);
		this.derThresholdValue.setTextColor(Color.WHITE);
		this.derThresholdUnitType.setTextColor(Color.WHITE);
		// Gamma shows two decimals, beta three. With no current threshold, the minimum threshold
		// is shown instead.
		this.derThresholdValue.setText(String.format((radiationType.equals("gamma")) ? "%.2f" : "%.3f", this.thresholdController.minPointThreshold));
	}
	
	/**
	 * Красный цвет
	 */
	@Override
	public void updateToHasPointThreshold() {
		this.derThresholdTitle.setTextColor(Color.RED);
		this.derThresholdValue.setTextColor(Color.RED);
		this.derThresholdUnitType.setTextColor(Color.RED);
		// The label stays red even when no current threshold exists; only the number is left
		// unchanged.
		if (this.thresholdController.currentPointThreshold != null) {
			this.derThresholdValue.setText(String.format((radiationType.equals("gamma")) ? "%.2f" : "%.3f", this.thresholdController.currentPointThreshold.value));
		}
	}
	
	// Белый цвет
	@Override
	public void updateToNoDoseThreshold() {
		this.deThresholdTitle.setTextColor(Color.WHITE);
		this.deThresholdValue.setTextColor(Color.WHITE);
		this.deThresholdUnitType.setTextColor(Color.WHITE);
		// With no dose threshold, the minimum dose threshold is shown in white.
		this.deThresholdValue.setText(String.format("%.3f", this.thresholdController.minDoseThreshold));
	}
	
	// Красный цвет
	@Override
	public void updateToHasDoseThreshold() {
		this.deThresholdTitle.setTextColor(Color.RED);
		this.deThresholdValue.setTextColor(Color.RED);
		this.deThresholdUnitType.setTextColor(Color.RED);
		if (this.thresholdController.currentDoseThreshold != null) {
			this.deThresholdValue.setText(String.format("%.3f", this.thresholdController.currentDoseThreshold.value));
		}
	}
	
	
	/**
	 * Рисование для шкалы порога
	 */
	private void drawThresholds() {
		// The digital scale gets no threshold lines.
		if (scaleWidget != null) {
			this.scaleWidget.drawThresholdLines();
			this.columnWidget.drawThresholdLines();
			this.linearWidget.drawThresholdLines();
		}
		// При отключении мы возвращаем все обратно на белый
		if (!this.receiver.isConnected()) {
			this.derThresholdTitle.setTextColor(Color.WHITE);
			this.derThresholdValue.setTextColor(Color.WHITE);
			this.derThresholdUnitType.setTextColor(Color.WHITE);
			this.deThresholdTitle.setTextColor(Color.WHITE);
			this.deThresholdValue.setTextColor(Color.WHITE);
			this.deThresholdUnitType.setTextColor(Color.WHITE);
		}
	}
	
	
	
	/**
	 *  Задача таймера: обновление данных в UI-потоке
	 */
	private TimerTask mainTimerTask = new TimerTask() {
		// Runs on the Timer's own thread, not the UI thread, so every view change is posted onto
		// the fragment's view. While getView() is null, before the view exists or after it is
		// destroyed, the tick does nothing.
		@Override
		public void run() {

			// Выполняем в UI-потоке через View фрагмента
			if (getView() != null) {
				// The runnable runs on the UI thread. It does a full refresh only while connected.
				// While disconnected it redraws thresholds only when receivedInfo flags a gamma,
				// beta or dose threshold change.
				getView().post(new Runnable() {
					public void run() {
						// Если не выключились поток продолжаем работу
						if (receiver.isConnected()) {
							// Обновставим данные
							refreshData();
						}
						// Если мы отключены, но пороги изменились
						else if (receivedInfo.gammaThresholdChanged || receivedInfo.betaThresholdChanged || receivedInfo.doseThresholdChanged) {
							// Обновляем пороги
							thresholdController.refreshThresholds();
							thresholdController.correctPointThreshold(receivedInfo.pointValue);
							thresholdController.correctDoseThreshold(receivedInfo.doseValue);
							// Рисуем пороги (линии)
							drawThresholds();
						}
					}
				});
			}
		}
	};
	

}
