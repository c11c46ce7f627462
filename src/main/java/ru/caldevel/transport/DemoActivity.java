package ru.caldevel.transport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.androidopentutorials.imageslideshow.utils.CirclePageIndicator;
import com.imbryk.viewPager.LoopViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.bm.transport.adapters.LayoutPagerAdapter;
import ru.bm.transport.nfc.ActivityResultHolder;

// Класс окна начальной инструкции
public class DemoActivity extends Activity {

	// Declare Variable
	ViewPager viewPager;
	CirclePageIndicator pageIndicator;

	// Таблица адресов разметок страниц
	List<Integer> pageLayouts = new ArrayList<Integer>();

	// Адаптер страниц
	LayoutPagerAdapter pagerAdapter = null;

	// Текстовый заголовок
	TextView titleView = null;

	// Чекбокс для управления опцией отображения на каждом старте
	CheckBox showOnStartCheckBox = null;

	// Для слежения за NFC
	private ActivityResultHolder nfcReader = new ActivityResultHolder();

	// Событие создания окна демонстрационной инструкции
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Вызываем "предка"
		super.onCreate(savedInstanceState);

		// Загружаем разметку окна
		setContentView(R.layout.activity_demo);

		// Создаем список адресов разметок для пейджкера
		pageLayouts.add(R.layout.activity_demo_page_1);
		// List order is page order. Page one must stay first, because onCreate ends by setting the
		// guide1_title heading.
		pageLayouts.add(R.layout.activity_demo_page_2);
		pageLayouts.add(R.layout.activity_demo_page_3);
		pageLayouts.add(R.layout.activity_demo_page_4);
		// With five pages and an offscreen limit of 2, the current page plus two on each side (1 +
		// 2 + 2 = 5) keeps every page loaded. A sixth page would change that.
		pageLayouts.add(R.layout.activity_demo_page_5);

		// Find ViewPager and CirclePageIndicator from Layout file
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Both views must be found before the adapter is set and the indicator is bound. The pager
		// is later cast to LoopViewPager, so the view_pager element must be of that class or the
		// cast throws ClassCastException.
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Получаем указатель на надпись
		titleView = (TextView) findViewById(R.id.title);

		// Получаем указатель на чекбокс
		showOnStartCheckBox = (CheckBox) findViewById(R.id.cbShowDemoScreenOnStart);
		// Устанавливаем состояние зеркально показу по старту
		// (чтобы при первом запуске показывалось демо)
		showOnStartCheckBox.setChecked(!TransportHelper.getShowDemoScreen());
		// Устанавливаем обработчик смены
		showOnStartCheckBox.setOnCheckedChangeListener(new DemoCheckListener(this));

		// Если это окно показывается взамен окна с картами
		if (!TransportHelper.getAccountsPending())
			// Скрываем чекбокс
			showOnStartCheckBox.setVisibility(View.INVISIBLE);

		// Создаем адаптер пейджкера
		pagerAdapter = new LayoutPagerAdapter(this, pageLayouts);

		// Set ViewPager Adapter
		viewPager.setAdapter(pagerAdapter);

		// Bind the pageIndicator to the ViewPager
		pageIndicator.setViewPager(viewPager);

		// Резервируем по две страницы влево и вправо
		viewPager.setOffscreenPageLimit(2);

		// Запускаем зацикливание
		((LoopViewPager) viewPager).a();

		// Добавляем обработчик событий пейджкера
		pageIndicator.setOnPageChangeListener(new DemoPageListener(this));

		// Устаналвием заголовок первой страницы
		titleView.setText(getString(R.string.guide1_title));

		// Если аппаратный NFC поддерживается устройством
		if (TransportHelper.nfcEnabled)
			// Инициируем слежение
			nfcReader.setup(this);
	}

	// Действие при возобновлении работы
	@Override
	public void onResume() {
		// Вызываем "предка"
		super.onResume();

		// Включаем слежение за метками
		if (TransportHelper.nfcEnabled)
			nfcReader.enableForeground(this);
	}

	// Отключение NFC адаптера
	@Override
	public void onPause() {
		// Вызываем "предка"
		super.onPause();

		// Отключаем слежение за метками
		if (TransportHelper.nfcEnabled)
			nfcReader.disableForeground(this);
	}

	// Метод получения нового интента, поступившего при активной активности
	// (когда пользователь загрузил в устройство отдельную метку)
	@Override
	protected void onNewIntent(Intent intent) {
		// Вызываем "предка"
		super.onNewIntent(intent);

		// Выполняем обработку поступления интента
		BaseActivity.handleNfcIntent(this, intent);
	}

	// Кнопка - закрыть
	public void onClickClose(View v) {
		// Закрываем активность
		finish();
	}

	// Обработчик пользовательских действий
	@Override
	public void onUserInteraction() {
		// Обновляем данные сессии
		BM_App.getSessionTimer().markActivity();
	}
}
