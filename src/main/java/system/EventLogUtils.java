/*
 * Keeps a numbered log of detector events in persistent settings and shows, browses and exports
 * it. logEvent is called with the current HeavyService.state and opens, extends or closes events;
 * each event's fields live under keys ending in 100000 plus its index, and EVENT_LOG_SIZE holds
 * how many there are. showLogDialog lists the events through EventLogAdapter and opens a detail
 * dialog filled by fillItemView. Its share menu calls shareLog, which runs buildExport on a
 * background thread to fill the static csvLog and htmlLog before handing them to ShareExporter.
 * The static spectrum fields must be set by other code before logEvent runs, because they are
 * copied as they stand when an event opens.
 */
package system;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

import com.norritix.serge.ultrasounddetector.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import export.ShareExporter;
import location.LocationProvider;
import service.HeavyService;
import audio.AppSettings;

public class EventLogUtils {

    /**
     * Outputs of buildExport, read by shareLog right after each call; both are rebuilt from
     * scratch on each export.
     */
    private static String csvLog, htmlLog;
    /**
     * Current spectrum and its bounds, written by other code and copied into a new event by
     * logEvent when GET_SPECTRUM is on; levels are stored multiplied by ten, so readers divide by
     * 10.
     */
    public static int[] spectrum;
    public static int spectrumFreqMin, spectrumFreqMax, spectrumLevelMin, spectrumLevelMax;

    //Метод для записи статуса события в лог
    public static void logEvent(final Context context, int eventTypeInternal) {

        // logEvent works in two passes: the switch on HeavyService.state only chooses eventState
        // (and may extend the open event in place), then the blocks below either write a new event
        // or close all open ones. Any state not listed in the switch leaves eventState at 0, so
        // nothing changes.
        int eventState = 0; //0 - ничего не делать, 1 - записать новое событие, 2 - закрыть все события

        //Определение размера лога
        int eventLogSize = AppUtils.getInt(context, "EVENT_LOG_SIZE");
        // number becomes the key suffix of the last stored event, e.g. EVENT_LOG_SIZE 3 gives
        // 100002; with an empty log it stays 100000, the slot the first event will use.
        int number = 100_000 + eventLogSize;
        if (eventLogSize > 0) number --;

        //Фиксация моментов, когда жаммер включен / выключен / потерян / вне зоны
        switch (HeavyService.state) {

            // With nothing detected, an open event is closed unless it is a lost-connection event
            // (type 2), which stays open and keeps its stop time frozen until another state comes
            // in.
            case 0: //Сейчас ничего не происходит


                if (eventLogSize > 0) { //Если есть что-то в логе
                    //Если последнее событие не закрыто
                    if (AppUtils.getInt(context, "EVENT_LOG_FINISHED"+number) == 0) {

                        //Если предыдущее событие было потерей связи
                        if (AppUtils.getInt(context, "EVENT_LOG_TYPE"+number) == 2) {
                            eventState = 0; //То не записываем ничего
                        } else {
                            eventState = 2; //Закрываем все события
                        }
                    }
                }


                break;

            // All four detection states share one path: an open event is extended, whatever its
            // stored type, and a new event is opened only when the last one is closed or the log
            // is empty.
            case 1: //Jammer
            case 2: //Потеря связи
            case 3: //Out of Service
            case 6: //Ultrasound

                if (eventLogSize == 0) {
                    eventState = 1; //Первое событие

                } else {

                    //Если последнее событие закрыто
                    if (AppUtils.getInt(context, "EVENT_LOG_FINISHED"+number) > 0) {
                        // Moves to the next free slot, e.g. from 100002 to 100003; the size update
                        // below then yields 4.
                        number++; //Новое событие
                        eventState = 1;
                    } else {

                        //Меняем дату на текущую, пока не закрылось событие после стопа
                        long timeRaw = Calendar.getInstance().getTimeInMillis();
                        // Extending an open event means pushing its stop time forward on each
                        // call, so its duration grows until a state-0 call closes it.
                        AppUtils.putLong(context, "EVENT_LOG_TIME_STOP" + number, timeRaw);

                        if (HeavyService.state == 6) { //Если работает Ульразвук

                            // The event keeps its peak: level, frequency and mirror are rewritten
                            // whenever the level rises above the stored one.
                            int level = (int) (AppSettings.level * 10);
                            // The level is compared as the stored value multiplied by ten, e.g.
                            // AppSettings.level 42.37 becomes 423; a reading of 430 on a later
                            // call replaces it together with the frequency and mirror values.
                            if(AppUtils.getOrPutInt(context, "EVENT_LOG_LEVEL" + number, level) < level) {
                                //Записываем текущий результат
                                AppUtils.putInt(context, "EVENT_LOG_LEVEL" + number, level);
                                AppUtils.putInt(context, "EVENT_LOG_FREQ" + number, (int) (AppSettings.freq * 10));
                                AppUtils.putInt(context, "EVENT_LOG_FREQ_MIRROR" + number, (int) (AppSettings.freqMirror * 10));
                            }


                        }
                        eventState = 0;
                    }
                }

                break;

        }

        //Запись информации о новом событии
        if (eventState == 1) {

            // A new event starts open (FINISHED 0) with a stop time one second after its start, so
            // it has a positive duration until the extend path moves the stop time.
            long timeRaw = Calendar.getInstance().getTimeInMillis();
            AppUtils.putLong(context, "EVENT_LOG_TIME_START" + number, timeRaw);
            AppUtils.putInt(context, "EVENT_LOG_FINISHED" + number, 0); //Событие еще не закончилось

            timeRaw = timeRaw + 1_000; //Добавляем 1 секунду
            AppUtils.putLong(context, "EVENT_LOG_TIME_STOP" + number, timeRaw);
            AppUtils.putInt(context, "EVENT_LOG_TYPE" + number, HeavyService.state);

            if (HeavyService.state == 6) { //Если работает Ульразвук

                //Записываем текущий результат
                AppUtils.putInt(context, "EVENT_LOG_FREQ" + number, (int) (AppSettings.freq * 10));
                AppUtils.putInt(context, "EVENT_LOG_FREQ_MIRROR" + number, (int) (AppSettings.freqMirror * 10));
                AppUtils.putInt(context, "EVENT_LOG_LEVEL" + number, (int) (AppSettings.level * 10));

                // The level unit is copied into the event so later display picks dB SPL or dBFS as
                // it was at recording time; with no stored LEVEL_UNIT the default is 1, which
                // displays as dB SPL.
                int levelUnit = AppUtils.getIntOrDefault(context, "LEVEL_UNIT", 1);
                AppUtils.putInt(context, "EVENT_LOG_LEVEL_UNIT" + number, levelUnit);

            }

            // The size is derived from the slot just written, e.g. number 100003 gives size 4; it
            // is updated before the location lookup so the event counts even if that lookup never
            // finishes.
            AppUtils.putInt(context, "EVENT_LOG_SIZE", number - 100_000 + 1);

            //Дополнительная информация: геолокация, спектр
            if (AppUtils.getInt(context, "GET_LOCATION") > 0) {

                // The location lookup runs after logEvent returns: if start() fails, no
                // IS_LOCATION flag is written for this event on this path.
                final LocationProvider locationProvider = new LocationProvider(context);
                if (locationProvider.start()) {

                    // Copied into an effectively final local because number is reassigned later
                    // and the anonymous task needs the slot of this event.
                    final int eventNumber = number;
                    new PeriodicTask(1_000, 1_000, 10_000) {
                        @Override
                        public void onTick() {
                            // The first tick that sees any result ends the polling; a result with
                            // a null location is stored as flag 1, so the event shows as having no
                            // position rather than being retried.
                            if (locationProvider.resultCount > 0) {
                                cancel();
                                locationProvider.stop();

                                if (locationProvider.location != null) {
                                    AppUtils.putInt(context, "EVENT_LOG_IS_LOCATION" + eventNumber, 2); //Местоположение определено
                                    AppUtils.putFloat(context, "EVENT_LOG_LATITUDE" + eventNumber, (float) locationProvider.location.getLatitude());
                                    AppUtils.putFloat(context, "EVENT_LOG_LONGITUDE" + eventNumber, (float) locationProvider.location.getLongitude());
                                    AppUtils.putFloat(context, "EVENT_LOG_ACCURACY" + eventNumber, locationProvider.location.getAccuracy());
                                } else {
                                    AppUtils.putInt(context, "EVENT_LOG_IS_LOCATION" + eventNumber, 1); //Местоположение неопределено
                                }

                            }
                        }
                        // If the task ends without a result, the provider is still stopped and the
                        // event keeps no IS_LOCATION value from this lookup.
                        @Override
                        public void onFinish() {
                            locationProvider.stop();
                        }
                    }.start();

                }



            } else {
                // Flag 1 marks the event as recorded with location off; readers show a position
                // only for flag 2, or for flag 0 while GET_LOCATION is on.
                AppUtils.putInt(context, "EVENT_LOG_IS_LOCATION" + number, 1); //Местоположение неопределено
            }

            // The spectrum saved is whatever the static fields hold at this moment; it is not
            // refreshed when the event is later extended.
            if (AppUtils.getInt(context, "GET_SPECTRUM") > 0) {

                AppUtils.putInt(context, "EVENT_LOG_IS_SPECTRUM" + number, 2); //Спектр определен
                AppUtils.putIntArray(context, "EVENT_LOG_SPECTRUM" + number, spectrum);
                AppUtils.putInt(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + number, spectrumFreqMin);
                AppUtils.putInt(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + number, spectrumFreqMax);
                AppUtils.putInt(context, "EVENT_LOG_SPECTRUM_LEVEL_MIN" + number, spectrumLevelMin);
                AppUtils.putInt(context, "EVENT_LOG_SPECTRUM_LEVEL_MAX" + number, spectrumLevelMax);


            } else {
                AppUtils.putInt(context, "EVENT_LOG_IS_SPECTRUM" + number, 1); //Спектр неопределен
            }

        }

        // Closing walks every stored event, not only the last, so any event left open before is
        // closed too; events already closed are left untouched.
        if (eventState == 2) {

            //Закрываем все незакрытые события
            for (int i = 0; i < eventLogSize; i++) {
                number = 100_000 + i;
                if (AppUtils.getInt(context, "EVENT_LOG_FINISHED" + number) == 0) {
                    AppUtils.putInt(context, "EVENT_LOG_FINISHED" + number, 1);
                }
            }
        }
    }

    /**
     * Fills the frequency and level rows of an item view from the stored values; the layout must
     * contain the param2 and param3 views.
     */
    private static void fillFreqLevel(Context context, FrameLayout view, int number) {

        view.findViewById(R.id.layoutParam2).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.textViewTitleParam2)).setText(R.string.text_freq);
        TextView textViewParam2 = view.findViewById(R.id.textViewParam2);

        // Stored values are the reading multiplied by ten; integer division by 1000 happens before
        // the float cast, e.g. 215437 gives 215 and then 21.5.
        float freq = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ" + number) / 1000) / 10;
        float freqMirror = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ_MIRROR" + number) / 1000) / 10;
        String freqStr = String.valueOf(freq);
        // The mirror value is appended only when it is less than twice the frequency, e.g. 21.5
        // with mirror 26.5 gives "21.5 (26.5)"; a zero mirror always gets appended.
        if (freq * 2 > freqMirror) freqStr = freqStr + " (" + String.valueOf(freqMirror) + ")";
        textViewParam2.setText(freqStr);

        view.findViewById(R.id.layoutParam3).setVisibility(View.VISIBLE);
        TextView textViewTitleParam3 = view.findViewById(R.id.textViewTitleParam3);
        textViewTitleParam3.setVisibility(View.VISIBLE);
        textViewTitleParam3.setText(R.string.text_level);

        TextView textViewParam3 = view.findViewById(R.id.textViewParam3);
        textViewParam3.setVisibility(View.VISIBLE);
        // The level is divided as a float, so 423 shows as 42.3; a positive stored unit selects
        // the dB SPL label, zero or none selects dBFS.
        float level = (float) AppUtils.getInt(context, "EVENT_LOG_LEVEL" + number) / 10;
        int levelUnit = AppUtils.getInt(context, "EVENT_LOG_LEVEL_UNIT" + number);
        textViewParam3.setText(String.valueOf(level) + " " + context.getString(levelUnit > 0 ? R.string.text_dbspl : R.string.text_dbfs));

    }

    /**
     * buildExport returns a text with the start dates of the first and last exported events and,
     * as a side effect, rebuilds csvLog and htmlLog; spectra are written to the CSV only when
     * isCSV is true, while the HTML table is built in every call.
     */
    private static String buildExport(Context context, boolean isHTML, boolean isCSV) {

        String splitter = context.getString(R.string.text_splitter_csv);

        String retVal = "";
        String headers = context.getString(R.string.text_number) + splitter + context.getString(R.string.text_start_time) + splitter + context.getString(R.string.text_start_date) + splitter + context.getString(R.string.text_stop_time) + splitter + context.getString(R.string.text_stop_date) + splitter + context.getString(R.string.text_duration);
        // headers ends with a splitter, so the location header and the two map headers join onto
        // it without another separator.
        headers = headers + splitter + context.getString(R.string.text_freq) + splitter + context.getString(R.string.text_level) + splitter;
        String headers2 = "";

        if (AppUtils.getInt(context, "GET_LOCATION") > 0) {
            headers = headers + context.getString(R.string.text_location2) + splitter;
            headers2 = "MAP link" + splitter + "MAP image";
        }

        // Each CSV line starts with a splitter, leaving the first column empty.
        csvLog = splitter + headers + "\r\n";

        // String.split drops trailing empty strings, so the splitter ending a header or row does
        // not add an empty HTML cell.
        String[] arr = (headers + headers2).split(splitter);

        htmlLog = "<html><table><tr align=middle style=\"background-color:lightgreen\"><td><b>";
        for (int i = 0; i < arr.length; i++) {
            htmlLog += arr[i];
            if (i < arr.length - 1) htmlLog = htmlLog + "</b></td><td><b>";
        }
        htmlLog = htmlLog + "</b></td></tr>";

        int eventLogSize = AppUtils.getInt(context, "EVENT_LOG_SIZE");
        // At most 500 events are exported, the first 500 by index; later ones are skipped.
        if (eventLogSize > 500) eventLogSize = 500;

        int spectrumCount = 0;
        for (int i = 0; i < eventLogSize; i++) {

            int number = 100_000 + i;

            //Номер
            String dataText = String.valueOf(i + 1) + splitter;

            //Начало - дата
            long timeRaw = AppUtils.getLong(context, "EVENT_LOG_TIME_START" + number);
            dataText = dataText + AppUtils.formatTime(context, 0, timeRaw, true) + splitter;
            dataText = dataText + AppUtils.formatTime(context, 5, timeRaw, true) + splitter;
            // The returned range uses only the first and last exported events: with one event it
            // holds one date, with several it reads "first - last".
            if (i == 0 || i == eventLogSize - 1) {
                retVal = retVal + AppUtils.formatTime(context, 6, timeRaw, true);
                if (i == 0 && eventLogSize > 1) retVal = retVal + " - ";
            }

            //Конец - дата
            long timeStop = AppUtils.getLong(context, "EVENT_LOG_TIME_STOP" + number);
            dataText = dataText + AppUtils.formatTime(context, 0, timeStop, true) + splitter;
            dataText = dataText + AppUtils.formatTime(context, 5, timeStop, true) + splitter;

            //Продолжительность - duration
            if (AppUtils.getInt(context, "EVENT_LOG_FINISHED" + number) > 0) {
                // Only closed events get a duration: the stop minus start time minus the zone's
                // raw offset is passed to formatDuration; open events get the text_jammer_now
                // string instead.
                long duration = timeStop - timeRaw - TimeZone.getDefault().getRawOffset();
                dataText = dataText + AppUtils.formatDuration(context, 0, duration);
            } else {
                dataText = dataText + context.getString(R.string.text_jammer_now);
            }

            //Частота и Уровень
            dataText = dataText + splitter;
            float freq = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ" + number) / 1000) / 10;
            float freqMirror = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ_MIRROR" + number) / 1000) / 10;
            String freqStr = String.valueOf(freq);
            if (freq * 2 > freqMirror) freqStr = freqStr + " (" + String.valueOf(freqMirror) + ")";
            dataText = dataText + freqStr;

            dataText = dataText + splitter;
            float level = (float) AppUtils.getInt(context, "EVENT_LOG_LEVEL" + number) / 10;
            String levelUnitText = context.getString((AppUtils.getInt(context, "EVENT_LOG_LEVEL_UNIT" + number) > 0) ? R.string.text_dbspl : R.string.text_dbfs);
            String levelText = String.valueOf(level) + " " + levelUnitText;
            dataText = dataText + levelText + splitter;

            String mapText = ""; //Ссылка GEO
            String mapImageText = ""; //Картинка GEO
            // A position is exported only for flag 2, or for flag 0 while GET_LOCATION is on; flag
            // 1 leaves the location columns out.
            int flag = AppUtils.getInt(context, "EVENT_LOG_IS_LOCATION" + number);
            if (flag == 2 || (flag == 0 && AppUtils.getInt(context, "GET_LOCATION") > 0)) { //Если местоположение определено или не определено, но надо получить

                float latitude = AppUtils.getFloat(context, "EVENT_LOG_LATITUDE" + number);
                float longitude = AppUtils.getFloat(context, "EVENT_LOG_LONGITUDE" + number);
                float accuracy = AppUtils.getFloat(context, "EVENT_LOG_ACCURACY" + number);

                // A zero latitude or longitude is treated as no fix, so a stored zero writes "NO
                // DATA" and no map links.
                if (latitude == 0 || longitude == 0) {
                    dataText = dataText + "NO DATA" + splitter;
                } else {
                    dataText = dataText + latitude + splitter + longitude + splitter + (int) accuracy + splitter;

                    //Ссылка на карту
                    int zoom = 18;
                    // Both links use zoom 18; they are added only to the HTML table as extra cells
                    // after the data columns.
                    mapText = "https://www.google.com/maps/@" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + String.valueOf(zoom) + "z";
                    //Ссылка на картинку
                    mapImageText = "http://maps.googleapis.com/maps/api/staticmap?size=640x640&scale=2&zoom=" + String.valueOf(zoom) + "&markers=color:green%7C" + String.valueOf(latitude) + "," + String.valueOf(longitude);
                }
            }

            // The CSV row is written before the spectrum lines, so each spectrum follows the event
            // it belongs to.
            csvLog = csvLog + splitter + dataText + "\r\n";
            arr = dataText.split(splitter);
            htmlLog += "<tr align=middle style=\"background-color:#99ffe6\">" + "<td>";
            for (int j = 0; j < arr.length; j++) {
                htmlLog += arr[j];
                if (j < arr.length - 1) htmlLog += "</td><td>";
            }

            if (mapText.length() > 0) htmlLog += "</td><td><a href=\"" + mapText + "\">" + context.getString(R.string.text_table_link2) + "</a>";
            if (mapImageText.length() > 0) htmlLog += "</td><td><a href=\"" + mapImageText + "\">" + context.getString(R.string.text_table_image) + "</a>";

            htmlLog += "</td></tr>";

            //Если спектр определен или не определен и надо получить
            flag = AppUtils.getInt(context, "EVENT_LOG_IS_SPECTRUM" + number);
            // Spectrum rows need a stored array, isCSV set and fewer than 20 spectra written so
            // far; the count rises only when an array was found.
            if ((flag == 2 || flag == 0 && AppUtils.getInt(context, "GET_SPECTRUM") > 0) && isCSV && spectrumCount < 20) {
                int[] savedSpectrum = AppUtils.getIntArray(context, "EVENT_LOG_SPECTRUM" + number);
                if (savedSpectrum != null) {
                    spectrumCount++;
                    float FSTART = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + number);
                    final float FSTOP = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + number);
                    int SCOUNT = savedSpectrum.length;
                    // The step splits the range into SCOUNT equal parts, e.g. 20000 to 24000 with
                    // 4 values gives 1000, printed as 20.0, 21.0, 22.0, 23.0; the last printed
                    // point is one step below FSTOP.
                    float FSTEP = (FSTOP - FSTART) / SCOUNT;

                    csvLog = csvLog + "Spectrum: Frequency (KHz)";
                    csvLog = csvLog + splitter;
                    for (int j = 0; j < SCOUNT; j++) {
                        csvLog = csvLog + String.valueOf(FSTART / 1_000) + splitter;
                        FSTART = FSTART + FSTEP;
                    }

                    csvLog = csvLog + "\r\nSpectrum: Level (" + levelUnitText + ")" + splitter;
                    for (int j = 0; j < SCOUNT; j++) {
                        // Stored spectrum levels are ten times the value, so 523 prints as 52.3.
                        csvLog = csvLog + String.valueOf(((float) (savedSpectrum[j]) / 10)) + splitter;
                    }

                    csvLog = csvLog + "\r\n";
                }

            }
        }

        htmlLog +="</html>";

        return retVal;
    }

    /**
     * Turns a saved spectrum into chart points: x steps from start by (last - start) / length, y
     * is each value divided by 10, e.g. start 20, last 24, four values give x 20, 21, 22, 23. A
     * null array gives null; an empty array gives an empty list.
     */
    public static List<PointValue> buildChartEntries(int[] arr, float start, float last) {

        if (arr == null) return null;

        int SCOUNT = arr.length;
        float FSTEP = (last - start) / SCOUNT;
        float i = start;
        List<PointValue> array = new ArrayList<>();
        for (int j = 0; j < SCOUNT; j++) {
            array.add(new PointValue(i, (float) arr[j] / 10));
            i += FSTEP;
        }
        return array;
    }

    /**
     * Shows the log list; viewMode 1 lists frequency and level, other values list the event type.
     * Share and item navigation are wired after show because AlertDialog.getButton returns null
     * before the dialog is shown.
     */
    public static void showLogDialog(final Context context, int viewMode) {

        final FrameLayout mainLayout = new FrameLayout(context);

        AlertDialog.Builder mainDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(mainLayout)
                .setTitle(context.getString(R.string.text_log))
                .setNeutralButton(R.string.text_button_share, null)
                .setPositiveButton(R.string.text_button_ok, null)
                .setNegativeButton(R.string.text_button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterfaceMain, int i) {

                        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                                .setTitle(context.getString(R.string.text_default_dialog_title))
                                .setMessage(context.getString(R.string.text_default_dialog_body))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterfaceSecond, int i) {
                                        // Clearing only sets the size to 0: the old keyed values
                                        // stay stored, are no longer read, and new events
                                        // overwrite them starting from slot 100000. The open list
                                        // dialog is not refreshed here.
                                        AppUtils.putInt(context, "EVENT_LOG_SIZE", 0);
                                    }
                                })
                                .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterfaceSecond, int i) {

                                    }
                                })
                                .show();
                    }
                })
                ;

        // viewMode 1 selects the frequency/level layouts; any other value selects the event-type
        // layouts.
        final int titleLayoutId = (viewMode == 1) ? R.layout.log_title2 : R.layout.log_title1;
        // The dialog is created first so its LayoutInflater can put the title layout into
        // mainLayout, where the list view is looked up below.
        AlertDialog dialog = mainDialog.create();
        dialog.getLayoutInflater().inflate(titleLayoutId, mainLayout);
        dialog.show();

        // Setting a View listener on the neutral button replaces the dialog's own click handling,
        // so the log dialog stays open while the share menu is shown.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder shareDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

                shareDialog.setPositiveButton(R.string.text_button_cancel, null);
                shareDialog.setTitle("SELECT ACTION with the LOG:");

                // The position of each entry is the format passed to shareLog: 0 HTML, 1 CSV, 2
                // both.
                final String[] values = new String[] {
                        "SHARE as HTML-file",
                        "SHARE as CSV-file",
                        "SHARE as HTML-file and CSV-file"
                };

                shareDialog.setItems(values, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareLog(context, which);
                    }

                });

                shareDialog.create().show();

            }
        });


        ListView listView = mainLayout.findViewById(R.id.listView);

        int listLayoutId = (viewMode == 1) ? R.layout.log_list2 : R.layout.log_list1;
        listView.setAdapter(new EventLogAdapter(context, listLayoutId, viewMode));

        // When the screen height is known, the list is made at least half of it tall; a taller
        // list is left as it is.
        if (AppUtils.screenHeight > 0) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (params.height < AppUtils.screenHeight / 2) {
                params.height = AppUtils.screenHeight / 2;
                listView.setLayoutParams(params);
            }
        }

        //Прокрутка в конец списка
        int count = AppUtils.getInt(context, "EVENT_LOG_SIZE");
        // Scrolling to position count, one past the last index, brings the newest event into view.
        listView.smoothScrollToPosition(count);
        listView.setSelection(count);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final FrameLayout subLayout = new FrameLayout(context);

                AlertDialog.Builder itemDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom2))
                        .setView(subLayout)
                        .setTitle(context.getString(R.string.text_item))
                        .setPositiveButton(R.string.text_button_ok, null)
                        .setNegativeButton(R.string.text_button_next, null)
                        .setNeutralButton(R.string.text_button_prev, null);


                AlertDialog itemDialog = itemDialogBuilder.create();
                itemDialog.getLayoutInflater().inflate(R.layout.log_item1, subLayout);

                // A one-element array holds the shown index so the button listeners can change it;
                // count is the size read when the log dialog opened.
                final int[] index = {position};
                fillItemView(context, subLayout, viewMode, index[0]);
                itemDialog.show();

                //Действие на кнопке Следующий
                itemDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        index[0] ++;
                        // Next wraps past the last event to the first, e.g. with count 5, index 4
                        // becomes 0.
                        if (index[0] >= count) index[0] = 0;
                        fillItemView(context, subLayout, viewMode, index[0]);
                    }
                });

                //Действие на кнопке Предыдущий
                itemDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Previous wraps from the first event to count - 1.
                        if (index[0] > 0) {
                            index[0] --;
                        } else {
                            index[0] = count - 1;
                        }
                        fillItemView(context, subLayout, viewMode, index[0]);
                    }
                });
            }
        });

    }

    /**
     * Fills the detail view for the event at index, reading every field from settings under 100000
     * + index; viewMode 1 shows frequency and level, other modes show the event type and add
     * frequency and level only for ultrasound events.
     */
    private static void fillItemView(final Context context, FrameLayout subLayout, int viewMode, int index) {

        int number = 100_000 + index;

        ((TextView) subLayout.findViewById(R.id.textViewNumber)).setText(String.valueOf(index + 1));

        TextView textViewParam = subLayout.findViewById(R.id.textViewStart);
        long timeStart = AppUtils.getLong(context, "EVENT_LOG_TIME_START" + number);
        long timeStop = AppUtils.getLong(context, "EVENT_LOG_TIME_STOP" + number);
        String data = AppUtils.formatTime(context, 1, timeStart, true);
        textViewParam.setText(data);

        // Open events show text_jammer_now for both stop and duration; closed ones show the stop
        // time and the same offset-adjusted duration used in the list and export.
        if (AppUtils.getInt(context, "EVENT_LOG_FINISHED" + number) > 0) {
            textViewParam = subLayout.findViewById(R.id.textViewStop);
            data = AppUtils.formatTime(context, 1, timeStop, true);
            textViewParam.setText(data);

            textViewParam = subLayout.findViewById(R.id.textViewDuration);
            final long duration = timeStop - timeStart - TimeZone.getDefault().getRawOffset();
            textViewParam.setText(AppUtils.formatDuration(context, 0, duration));

        } else {
            ((TextView) subLayout.findViewById(R.id.textViewStop)).setText(R.string.text_jammer_now);
            ((TextView) subLayout.findViewById(R.id.textViewDuration)).setText(R.string.text_jammer_now);
        }

        if (viewMode == 1) {

            //Частота и уровень
            fillFreqLevel(context, subLayout, number);

        } else {

            //Тип события
            subLayout.findViewById(R.id.layoutParam1).setVisibility(View.VISIBLE);
            ((TextView) subLayout.findViewById(R.id.textViewTitleParam1)).setText(R.string.text_event);

            TextView textViewEvent = subLayout.findViewById(R.id.textViewParam1);

            boolean showFreqLevel = false;
            // Types 2, 3 and 6 get their own labels; any other stored type, including 1 and a
            // missing value, shows the jammer label.
            int param1 = AppUtils.getInt(context, "EVENT_LOG_TYPE" + number);
            switch (param1) {
                case 2:
                    param1 = R.string.text_jammer_lost_connection;
                    break;
                case 3:
                    param1 = R.string.text_jammer_out_of_service;
                    break;
                case 6:
                    param1 = R.string.text_us;
                    showFreqLevel = true;
                    break;
                default:
                    param1 = R.string.text_jammer;
            }

            textViewEvent.setText(param1);
            if (showFreqLevel) fillFreqLevel(context, subLayout, number);


        }

        //Спектр
        subLayout.findViewById(R.id.layoutSpectrum).setVisibility(View.VISIBLE);
        int flag = AppUtils.getInt(context, "EVENT_LOG_IS_SPECTRUM" + number);
        // The spectrum button appears under the same flag rule as the location; flag 1 shows the
        // text row instead.
        if (flag == 2 || (flag == 0 && AppUtils.getInt(context, "GET_SPECTRUM") > 0)) { //Если спектр определен или не определен и надо получить

            subLayout.findViewById(R.id.textViewSpectrum).setVisibility(View.GONE);
            Button buttonSpectrum = subLayout.findViewById(R.id.buttonSpectrum);
            buttonSpectrum.setVisibility(View.VISIBLE);

            buttonSpectrum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FrameLayout spectrumLayout = new FrameLayout(context);

                    AlertDialog.Builder spectrumDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom3))
                            .setView(spectrumLayout)
                            .setTitle(context.getString(R.string.text_saved_spectrum))
                            .setPositiveButton(R.string.text_button_ok, null);

                    AlertDialog spectrumDialog = spectrumDialogBuilder.create();
                    spectrumDialog.getLayoutInflater().inflate(R.layout.log_item2, spectrumLayout);

                    int[] savedSpectrum = AppUtils.getIntArray(context, "EVENT_LOG_SPECTRUM" + number);
                    int FSTART = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + number);
                    int FSTOP = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + number);
                    int GRMIN = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_LEVEL_MIN" + number);
                    int GRMAX = AppUtils.getInt(context, "EVENT_LOG_SPECTRUM_LEVEL_MAX" + number);
                    int levelUnit = AppUtils.getInt(context, "EVENT_LOG_LEVEL_UNIT" + number);

                    List<Line> chartArrayList = new ArrayList<>();
                    // Frequencies are divided by 1000 for the x axis, matching the kHz axis name.
                    List<PointValue> chartEntryArrayList = buildChartEntries(savedSpectrum, (float) FSTART / 1_000, (float) FSTOP / 1_000);
                    Line line = new Line(chartEntryArrayList).setColor(ChartUtils.COLOR_RED).setHasPoints(true);
                    chartArrayList.add(line);

                    LineChartData data = new LineChartData(chartArrayList);
                    data.setAxisXBottom(new Axis().setAutoGenerated(true).setName(context.getString(R.string.text_khz)).setTextColor(ChartUtils.COLOR_VIOLET));
                    data.setAxisYLeft(new Axis().setAutoGenerated(true).setName(context.getString(levelUnit > 0 ? R.string.text_level_dbspl : R.string.text_level_dbfs)).setLineColor(2).setTextColor(ChartUtils.COLOR_BLUE));
                    // The chart's base value and the viewport below use the saved level bounds,
                    // which are stored as they were when the event opened.
                    data.setBaseValue(GRMIN);

                    LineChartView chartSA = spectrumLayout.findViewById(R.id.chartSA);
                    chartSA.setZoomEnabled(false);
                    chartSA.setLineChartData(data);
                    // The level axis is fixed to the saved GRMIN..GRMAX range.
                    Viewport viewport = new Viewport(chartSA.getMaximumViewport());
                    viewport.set(viewport.left, GRMAX, viewport.right, GRMIN);
                    chartSA.setMaximumViewport(viewport);
                    chartSA.setCurrentViewport(viewport);

                    spectrumDialogBuilder.show();

                }
            });

        } else {
            subLayout.findViewById(R.id.textViewSpectrum).setVisibility(View.VISIBLE);
            subLayout.findViewById(R.id.buttonSpectrum).setVisibility(View.GONE);
        }

        //GEO
        boolean showMap = false; //Показать кнопку карты
        boolean showAddress = false; //Показать строку адреса
        String mapText;
        flag = AppUtils.getInt(context, "EVENT_LOG_IS_LOCATION" + number);
        // Location display follows the same flag rule as the export; showMap and showAddress
        // decide the button and address row visibility after this block.
        if (flag == 2 || (flag == 0 && AppUtils.getInt(context, "GET_LOCATION") > 0)) { //Если местоположение определено или не определено и его надо получить

            final float latitude = AppUtils.getFloat(context, "EVENT_LOG_LATITUDE" + number);
            final float longitude = AppUtils.getFloat(context, "EVENT_LOG_LONGITUDE" + number);
            float accuracy = AppUtils.getFloat(context, "EVENT_LOG_ACCURACY" + number);

            // Any zero coordinate counts as no fix, so the map button and address stay hidden and
            // "NO DATA" is shown.
            if (latitude == 0 || longitude == 0) {
                mapText = "NO DATA";
            } else {
                showMap = true;
                mapText = "Lat= " + latitude + "\nLong= " + longitude + "\nAcc= " + (int) accuracy + " m";

                subLayout.findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Locale.ENGLISH keeps a dot as the decimal separator in the geo URI
                        // whatever the device locale is.
                        String url = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            // Any exception from startActivity, such as no app handling geo URIs,
                            // becomes an error toast instead of a crash.
                            AppUtils.showToast(context, R.string.text_error, R.string.text_no_map_application);
                        }
                    }
                });

                // The address row is shown only when the lookup returns non-empty text.
                String addr = AppUtils.getAddress(context, latitude, longitude);
                if (addr.length() > 0) {
                    ((TextView) subLayout.findViewById(R.id.textViewAddress)).setText(addr);
                    showAddress = true;
                }
            }

        } else {
            mapText = context.getString(R.string.text_select_this_item1);
        }

        if (showMap) subLayout.findViewById(R.id.buttonMap).setVisibility(View.VISIBLE);
        else subLayout.findViewById(R.id.buttonMap).setVisibility(View.GONE);

        if (showAddress) subLayout.findViewById(R.id.layoutAddress).setVisibility(View.VISIBLE);
        else subLayout.findViewById(R.id.layoutAddress).setVisibility(View.GONE);

        ((TextView) subLayout.findViewById(R.id.textViewMap)).setText(mapText);

    }

    /**
     * Shows a progress dialog, builds the export on a new thread and shares it; format 0 shares
     * HTML, 1 CSV, 2 both, and any other value shares nothing but still dismisses the dialog.
     */
    private static void shareLog(final Context context, final int format) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();
        progressDialog.setMessage("No more than 500 events and 20 spectrums can be shared. Please, wait...");

        new Thread() {
            @Override
            public void run() {
                // The share text is the app name, the log title and the date range returned by
                // buildExport.
                String retVal = context.getString(R.string.app_name) + " " + context.getString(R.string.text_log2) + " ";

                switch (format) {
                    case 0:
                        // With isCSV false the CSV text is still rebuilt, just without spectra,
                        // but only the HTML is passed on.
                        retVal = retVal + buildExport(context, true, false);
                        ShareExporter.share(context, retVal, "Share HTML-file", htmlLog, null);
                        break;
                    case 1:
                        retVal = retVal + buildExport(context, false, true);
                        ShareExporter.share(context, retVal, "Share CSV-file", null, csvLog);
                        break;
                    case 2:
                        retVal = retVal + buildExport(context, true, true);
                        ShareExporter.share(context, retVal, "Share CSV-file and HTML-file", htmlLog, csvLog);
                        break;
                }

                // The progress dialog is dismissed after ShareExporter.share returns, from the
                // worker thread.
                progressDialog.dismiss();
            }
        }.start();

    }

    //Адаптер для вывода списка событий лога
    private static class EventLogAdapter extends BaseAdapter implements ListAdapter {
        private Context context = null; //контекст приложения
        private int layoutId = 0; //id строки в списке
        private int count = 0, viewMode;

        /**
         * The row count is read once here, so the list keeps the size it had when the dialog
         * opened even if events are added or the log is cleared while it is shown.
         */
        EventLogAdapter(Context context, int layoutId, int viewMode) { //конструктор
            this.context = context; //сохраняем контекст приложения
            this.layoutId = layoutId; //сохраняем id строки в списке
            this.viewMode = viewMode; //0 = Событие, 1 = Частота, Уровень

            count = AppUtils.getInt(context, "EVENT_LOG_SIZE");
        }

        @Override
        public int getCount() {
            return count; //количество строк в списке
        }

        @Override
        public Object getItem(int position) {
            // No item objects exist; rows are built straight from settings in getView.
            return null; //данная функция не используется программистом, но нужна системе
        }

        @Override
        public long getItemId(int position) {
            return 0; //данная функция не используется программистом, но нужна системе
        }

        /**
         * Rows are inflated only when no recycled view is given; every field is then rewritten
         * from the settings of slot 100000 + position, so a reused row shows no stale values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { //если строка только создана - ее нужно заполнить
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert li != null;
                convertView = li.inflate(layoutId, null); //нарисовать строку
            }

            ((TextView) convertView.findViewById(R.id.textViewNumber)).setText(String.valueOf(position + 1) + ". ");

            int number = 100_000 + position;

            TextView textViewParam = convertView.findViewById(R.id.textViewStart);
            long timeRaw = AppUtils.getLong(context, "EVENT_LOG_TIME_START" + number);
            String data = AppUtils.formatTime(context, 1, timeRaw, true);
            textViewParam.setText(data); //Начало

            textViewParam = convertView.findViewById(R.id.textViewDuration);
            long timeRawEnd = AppUtils.getLong(context, "EVENT_LOG_TIME_STOP" + number);
            if (AppUtils.getInt(context, "EVENT_LOG_FINISHED" + number) > 0) {
                // Duration for closed events uses the same offset-adjusted difference as the
                // detail view and export; open events show text_jammer_now.
                timeRaw = timeRawEnd - timeRaw - TimeZone.getDefault().getRawOffset();
                textViewParam.setText(AppUtils.formatDuration(context, 0, timeRaw));
            } else {
                textViewParam.setText(R.string.text_jammer_now);
            }

            if (viewMode == 1) { //Частота и уровень

                textViewParam = convertView.findViewById(R.id.textViewFreq);
                textViewParam.setText(R.string.text_freq);
                // Frequency and level follow the same scaling and mirror rule as fillFreqLevel,
                // e.g. stored 215437 shows 21.5.
                float freq = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ" + number) / 1000) / 10;
                float freqMirror = (float) (AppUtils.getInt(context, "EVENT_LOG_FREQ_MIRROR" + number) / 1000) / 10;
                String freqStr = String.valueOf(freq);
                if (freq * 2 > freqMirror) freqStr = freqStr + " (" + String.valueOf(freqMirror) + ")";
                textViewParam.setText(freqStr);

                textViewParam = convertView.findViewById(R.id.textViewLevel);
                float level = (float) AppUtils.getInt(context, "EVENT_LOG_LEVEL" + number) / 10;
                int levelUnit = AppUtils.getInt(context, "EVENT_LOG_LEVEL_UNIT" + number);
                textViewParam.setText(String.valueOf(level) + " " + context.getString((levelUnit > 0) ? R.string.text_dbspl : R.string.text_dbfs));

            } else { //Событие
                textViewParam = convertView.findViewById(R.id.textViewEvent);
                int eventTextId;
                // Types 2, 3 and 6 map to their labels, every other value to the jammer label, as
                // in fillItemView.
                switch (AppUtils.getInt(context, "EVENT_LOG_TYPE" + number)) {
                    case 2:
                        eventTextId = R.string.text_jammer_lost_connection;
                        break;
                    case 3:
                        eventTextId = R.string.text_jammer_out_of_service;
                        break;
                    case 6:
                        eventTextId = R.string.text_us;
                        break;
                    default:
                        eventTextId = R.string.text_jammer;
                }
                textViewParam.setText(eventTextId);
            }

            return convertView;
        }

    }



}
