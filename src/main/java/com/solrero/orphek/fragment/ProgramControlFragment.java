/*
 * Edits and charts a program made of four colour channels, each held as two curves of timed
 * points. setData copies a Program and flattens the selected channel's curves into Time/Value rows
 * for the list adapter. saveListDataToProgram parses edited rows back into that copy. openChart
 * plots all four channels on a 0–24 hour axis, plus one marker for the selected channel's
 * interpolated value at the current time. mProgram, list and mSelectedChannel are shared state:
 * row edits must be saved before the channel changes, before the program is handed out, or before
 * a redraw, which updateSelectedChannel, getProgram and updateChart each do first.
 */
package com.solrero.orphek.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meldetec.lt_adapter.data.Program;
import com.solrero.orphek.ProgramControlFragmentListViewAdapter;
import com.solrero.orphek.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Implements ListViewListener so the row adapter can call updateChart after an edit. All edits go
 * into the Program built by setData, never into the object the caller passed in.
 */
public class ProgramControlFragment extends BaseFragment implements
        ProgramControlFragmentListViewAdapter.ListViewListener {
    /**
     * Map keys for every list row: FIRST_COLUMN holds a point's time display string and
     * SECOND_COLUMN its value display string, in both setData and saveListDataToProgram.
     */
    public static final String FIRST_COLUMN = "Time";
    public static final String SECOND_COLUMN = "Value";
    public interface GetDataInterface {
        public  ArrayList<ArrayList<String>> getDataList();
    }
    /**
     * Chart view most recently added to dashboard_chart_layout; openChart replaces it on every
     * call.
     */
    private View mChart;

    private ArrayList<ArrayList<String>> mProgramList = new ArrayList<ArrayList<String>>();
    GetDataInterface sGetDataInterface;
    // red:1 green:2 blue:3 white:4
    private int mSelectedChannel = 1;
    /**
     * Working program; openChart, saveListDataToProgram and getProgram dereference it, so setData
     * must have stored one before onResume or any save runs.
     */
    private Program mProgram;

    private String GroupAndDevicesId = "";
    private int mGroupAndDevicesType = 0;

    /**
     * Rows for the selected channel, one HashMap per curve point; setData clears and refills this
     * same instance rather than assigning a new list.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    /**
     * Both stay null until onActivityCreated; setData and updateSelectedChannel check mAdapter
     * before touching it, but getProgram and updateChart do not.
     */
    ListView mListView = null;
    ProgramControlFragmentListViewAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selects the layout; list_view_set_time and dashboard_chart_layout are later found
        // through the activity, not through this fragment's own view.
        mContentViewRes = R.layout.fragment_program_control;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created before setData runs so that setData's mAdapter != null branch
        // passes it the freshly built rows. setData(mProgram) copies the program already stored by
        // an earlier setData call and rebuilds rows for whichever channel is selected at this
        // point.
        mListView = (ListView) getActivity().findViewById(R.id.list_view_set_time);
        mAdapter = new ProgramControlFragmentListViewAdapter(getActivity(), list, this);
        setData(mProgram);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume so the current-time marker matches the clock at that moment;
        // requires mProgram and the chart layout to exist.
        openChart();
    }

    /**
     * Before the view exists (no adapter) or before any program is stored, only the channel index
     * is recorded, so the first later setData builds rows for that channel.
     */
    public void updateSelectedChannel(int selectedChannel) {
        if (mAdapter == null || mProgram == null) {
            mSelectedChannel = selectedChannel;
            return;
        }

        // Edits are saved while mSelectedChannel still names the old channel; setting the new
        // channel first would write the old channel's rows into the new channel's curves.
        saveListDataToProgram(mAdapter.list);
        mSelectedChannel = selectedChannel;
        // Rebuilds rows for the new channel from mProgram, which setData turns into a fresh
        // Program object; openChart then redraws with the new channel's line highlighted.
        setData(mProgram);
        mAdapter.notifyDataSetChanged();
        openChart();
    }

    public Program getProgram() {
        // Pending row edits are flushed into mProgram first so the caller receives them. The
        // returned object is mProgram itself, and mAdapter is dereferenced, so this requires
        // onActivityCreated to have run.
        saveListDataToProgram(mAdapter.list);

        return mProgram;
    }

    /**
     * Writes the rows back into the selected channel's curves in place: rows 0–3 go to curve0
     * points 0–3 and rows 3–6 to curve1 points 0–3. Row 3 is written twice, so curve0's point 3
     * and curve1's point 0 end up equal, and setData lists that shared point once by skipping
     * curve0's last point. With four points per curve the list has 3 + 4 = 7 rows, exactly what
     * indices 0–6 need; fewer rows or points throw IndexOutOfBoundsException. A channel outside
     * 1–4 writes nothing.
     */
    public void saveListDataToProgram(ArrayList<HashMap<String, String>> list) {
        switch (mSelectedChannel) {
            // Red channel; green, blue and white below use the same row mapping with their own
            // curves.
            case 1:
                for (int i = 0; i < 4; i++) {
                    mProgram.redCurve0.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.redCurve0.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i).get(ProgramControlFragment.SECOND_COLUMN));
                }
                // The offset is 3, not 4: row 3 is curve1's first point as setData lists it, and
                // the loop above already copied that same row into redCurve0 point 3.
                for (int i = 0; i < 4; i++) {
                    mProgram.redCurve1.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.redCurve1.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.SECOND_COLUMN));
                }

                break;

            // Green: identical mapping to red, writing greenCurve0 and greenCurve1.
            case 2:
                for (int i = 0; i < 4; i++) {
                    mProgram.greenCurve0.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.greenCurve0.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i).get(ProgramControlFragment.SECOND_COLUMN));
                }
                for (int i = 0; i < 4; i++) {
                    mProgram.greenCurve1.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.greenCurve1.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.SECOND_COLUMN));
                }

                break;

            // Blue: identical mapping to red, writing blueCurve0 and blueCurve1.
            case 3:
                for (int i = 0; i < 4; i++) {
                    mProgram.blueCurve0.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.blueCurve0.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i).get(ProgramControlFragment.SECOND_COLUMN));

                }
                for (int i = 0; i < 4; i++) {
                    mProgram.blueCurve1.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.blueCurve1.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.SECOND_COLUMN));
                }

                break;

            // White: identical mapping to red, writing whiteCurve0 and whiteCurve1.
            case 4:
                for (int i = 0; i < 4; i++) {
                    mProgram.whiteCurve0.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.whiteCurve0.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i).get(ProgramControlFragment.SECOND_COLUMN));
                }
                for (int i = 0; i < 4; i++) {
                    mProgram.whiteCurve1.curvePoints.get(i).
                            timestampDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.FIRST_COLUMN));
                    mProgram.whiteCurve1.curvePoints.get(i).
                            valueDisplayStringToValue(list.get(i + 3).get(ProgramControlFragment.SECOND_COLUMN));
                }

                break;

            // Any other channel value leaves mProgram unchanged; setData likewise builds an empty
            // list for it.
            default:
                break;
        }
    }

    public void updateDevices(int type, String id) {
        GroupAndDevicesId = id;
        mGroupAndDevicesType = type;
    }

    /**
     * Replaces mProgram with new Program(newprogram) and rebuilds list for the selected channel:
     * curve0's points except its last, then all of curve1's points. With four points each this
     * gives 7 rows, matching the fixed indices in saveListDataToProgram. Unsaved row edits made
     * against the previous mProgram are discarded, so callers that want to keep them save first,
     * as updateSelectedChannel does.
     */
    public void setData(Program newprogram) {

        // deep copy program
        mProgram = new Program(newprogram);

        HashMap<String, String> map = new HashMap<String, String>();
        // Cleared in place so list stays the instance passed to the adapter constructor in
        // onActivityCreated and to mAdapter.setData below.
        list.clear();

        switch (mSelectedChannel) {
            case 1:
                // Stops one short of the end: curve0's last point is the one saveListDataToProgram
                // fills from the same row as curve1's first point, so it is not listed separately.
                for (int i = 0; i < mProgram.redCurve0.curvePoints.size() - 1; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.redCurve0.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.redCurve0.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                // All of curve1 follows, so curve1's first point lands at row curve0.size() - 1;
                // with four points in curve0 that is row 3.
                for (int i = 0; i < mProgram.redCurve1.curvePoints.size(); i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.redCurve1.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.redCurve1.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                break;
            // Green, blue and white build their rows exactly as red does, from their own curve
            // pairs.
            case 2:
                for (int i = 0; i < mProgram.greenCurve0.curvePoints.size() - 1; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.greenCurve0.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.greenCurve0.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                for (int i = 0; i < mProgram.greenCurve1.curvePoints.size(); i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.greenCurve1.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.greenCurve1.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                break;
            case 3:
                for (int i = 0; i < mProgram.blueCurve0.curvePoints.size() - 1; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.blueCurve0.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.blueCurve0.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }
                for (int i = 0; i < mProgram.blueCurve1.curvePoints.size(); i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.blueCurve1.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.blueCurve1.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                break;

            case 4:
                for (int i = 0; i < mProgram.whiteCurve0.curvePoints.size() - 1; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.whiteCurve0.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.whiteCurve0.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }
                for (int i = 0; i < mProgram.whiteCurve1.curvePoints.size(); i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put(ProgramControlFragment.FIRST_COLUMN,
                            mProgram.whiteCurve1.curvePoints.get(i).timeStampToDisplayString());
                    temp.put(ProgramControlFragment.SECOND_COLUMN,
                            mProgram.whiteCurve1.curvePoints.get(i).valueToDisplayString());
                    list.add(temp);
                }

                break;
            // Any other channel leaves list empty.
            default:
                break;

        }
        // Null before onActivityCreated; in that case onActivityCreated hands the rows to the
        // adapter when it creates it.
        if (mAdapter != null) {
            mAdapter.setData(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds and shows the chart. For the selected channel it finds the value at the current time
     * by straight-line interpolation between the curve points on either side of now, then plots
     * all four channels plus that single point. Stored timestamps are seconds and are divided by
     * 3600 to give hours on the 0–24 axis. Each channel's line is curve0 minus its last point,
     * then curve1, then a closing point at (24, 0). Whatever chart was in the container is removed
     * first, so repeated calls do not stack charts.
     */
    public void openChart() {

        // Only hour and minute are read, so the marker moves in one-minute steps; the two
        // getInstance calls read the clock separately.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);

        // Time of day in fractional hours: 14:30 gives (14*3600 + 30*60) / 3600.0 = 52200 / 3600 =
        // 14.5.
        double currentTime = (hour * 3600 + minute * 60) / 3600.0;

        // These hold at most one point; they stay empty when now is earlier than every point
        // searched, and then no marker is drawn.
        ArrayList<Double> mCurrentXvalueArrayList = new ArrayList<Double>();
        ArrayList<Integer> mCurrentYvalueArrayList = new ArrayList<Integer>();

        switch (mSelectedChannel) {
            // red
            case 1:
                // Set once curve1 has a point at or before now; curve0 is searched only when
                // curve1 has none, so curve1 takes priority for later times of day.
                boolean isFound = false;

                // Walks backwards so the first match is the latest point not after now, which is
                // the left end of the segment containing now.
                for (int i = mProgram.redCurve1.curvePoints.size() - 1; i >= 0; i--) {
                    if (currentTime >= mProgram.redCurve1.curvePoints.get(i).timestamp / 3600.0) {
                        isFound = true;
                        mCurrentXvalueArrayList.add(currentTime);
                        double y1 = mProgram.redCurve1.curvePoints.get(i).value;
                        double x1 = mProgram.redCurve1.curvePoints.get(i).timestamp / 3600.0;
                        // After the last point the line runs to 0 at 24 h, as the chart draws it.
                        double y2 = i == (mProgram.redCurve1.curvePoints.size() - 1) ? 0 :
                                mProgram.redCurve1.curvePoints.get(i + 1).value;
                        double x2 = i == (mProgram.redCurve1.curvePoints.size() - 1) ? 24 :
                                mProgram.redCurve1.curvePoints.get(i + 1).timestamp / 3600.0;
                        // Equal times would make the slope a division by zero, so the marker is
                        // set to 0 instead. This also happens when the matched point is curve1's
                        // last and sits exactly at 24 h, because x2 is then 24 as well.
                        if (x1 - x2 == 0) {
                            mCurrentYvalueArrayList.add(0);
                            break;
                        }
                        // Line through (x1, y1) and (x2, y2): points at 12 h value 80 and 18 h
                        // value 20 give m = 60 / -6 = -10 and c = 80 + 120 = 200, so at 14.5 h
                        // currentY = -145 + 200 = 55.
                        double m = (y1 - y2) / (x1 - x2);
                        double c = (y1 - m * x1);

                        double currentY = m * currentTime + c;
                        // The int cast truncates toward zero, so an interpolated 55.9 plots as 55.
                        mCurrentYvalueArrayList.add((int) currentY);

                        break;
                    }

                }
                // Reached when now is earlier than curve1's first point.
                if (!isFound) {
                    // Starts at size - 2 so i + 1 is always a valid index; curve0's last point is
                    // only ever the right end of a segment. If now is also before curve0's first
                    // point, neither list gets a value and no marker appears.
                    for (int i = mProgram.redCurve0.curvePoints.size() - 2; i >= 0; i--) {
                        if (currentTime >= mProgram.redCurve0.curvePoints.get(i).timestamp / 3600.0) {
                            mCurrentXvalueArrayList.add(currentTime);
                            double y2 = mProgram.redCurve0.curvePoints.get(i + 1).value;
                            double x2 = mProgram.redCurve0.curvePoints.get(i + 1).timestamp / 3600.0;
                            double y1 = mProgram.redCurve0.curvePoints.get(i).value;
                            double x1 = mProgram.redCurve0.curvePoints.get(i).timestamp / 3600.0;
                            if (x1 - x2 == 0) {
                                mCurrentYvalueArrayList.add(0);
                                break;
                            }
                            double m = (y1 - y2) / (x1 - x2);
                            double c = (y1 - m * x1);
                            double currentY = m * currentTime + c;
                            mCurrentYvalueArrayList.add((int) currentY);
                            break;
                        }

                    }
                }
                break;
            // green
            case 2:
                // Green repeats red's search over greenCurve1, then greenCurve0. isFound was
                // declared inside case 1 but is reassigned here, which Java allows because the
                // whole switch body is one scope.
                isFound = false;
                for (int i = mProgram.greenCurve1.curvePoints.size() - 1; i >= 0; i--) {
                    if (currentTime >= mProgram.greenCurve1.curvePoints.get(i).timestamp / 3600.0) {
                        isFound = true;
                        mCurrentXvalueArrayList.add(currentTime);
                        double y1 = mProgram.greenCurve1.curvePoints.get(i).value;
                        double x1 = mProgram.greenCurve1.curvePoints.get(i).timestamp / 3600.0;
                        double y2 = i == (mProgram.greenCurve1.curvePoints.size() - 1) ? 0 :
                                mProgram.greenCurve1.curvePoints.get(i + 1).value;
                        double x2 = i == (mProgram.greenCurve1.curvePoints.size() - 1) ? 24 :
                                mProgram.greenCurve1.curvePoints.get(i + 1).timestamp / 3600.0;
                        if (x1 - x2 == 0) {
                            mCurrentYvalueArrayList.add(0);
                            break;
                        }
                        double m = (y1 - y2) / (x1 - x2);
                        double c = (y1 - m * x1);

                        double currentY = m * currentTime + c;
                        mCurrentYvalueArrayList.add((int) currentY);
                        break;

                    }

                }
                if (!isFound) {
                    for (int i = mProgram.greenCurve0.curvePoints.size() - 2; i >= 0; i--) {
                        if (currentTime >= mProgram.greenCurve0.curvePoints.get(i).timestamp / 3600.0) {
                            mCurrentXvalueArrayList.add(currentTime);
                            double y2 = mProgram.greenCurve0.curvePoints.get(i + 1).value;
                            double x2 = mProgram.greenCurve0.curvePoints.get(i + 1).timestamp / 3600.0;
                            double y1 = mProgram.greenCurve0.curvePoints.get(i).value;
                            double x1 = mProgram.greenCurve0.curvePoints.get(i).timestamp / 3600.0;
                            if (x1 - x2 == 0) {
                                mCurrentYvalueArrayList.add(0);
                                break;
                            }
                            double m = (y1 - y2) / (x1 - x2);
                            double c = (y1 - m * x1);
                            double currentY = m * currentTime + c;
                            mCurrentYvalueArrayList.add((int) currentY);
                            break;
                        }

                    }
                }

                break;
            // blue
            case 3:
                // Blue: same two-stage search and interpolation as red, over blueCurve1 then
                // blueCurve0.
                isFound = false;
                for (int i = mProgram.blueCurve1.curvePoints.size() - 1; i >= 0; i--) {
                    if (currentTime >= mProgram.blueCurve1.curvePoints.get(i).timestamp / 3600.0) {
                        isFound = true;
                        mCurrentXvalueArrayList.add(currentTime);
                        double y1 = mProgram.blueCurve1.curvePoints.get(i).value;
                        double x1 = mProgram.blueCurve1.curvePoints.get(i).timestamp / 3600.0;
                        double y2 = i == (mProgram.blueCurve1.curvePoints.size() - 1) ? 0 :
                                mProgram.blueCurve1.curvePoints.get(i + 1).value;
                        double x2 = i == (mProgram.blueCurve1.curvePoints.size() - 1) ? 24 :
                                mProgram.blueCurve1.curvePoints.get(i + 1).timestamp / 3600.0;
                        if (x1 - x2 == 0) {
                            mCurrentYvalueArrayList.add(0);
                            break;
                        }
                        double m = (y1 - y2) / (x1 - x2);
                        double c = (y1 - m * x1);
                        double currentY = m * currentTime + c;
                        mCurrentYvalueArrayList.add((int) currentY);
                        break;
                    }

                }

                if (!isFound) {
                    for (int i = mProgram.blueCurve0.curvePoints.size() - 2; i >= 0; i--) {
                        if (currentTime >= mProgram.blueCurve0.curvePoints.get(i).timestamp / 3600.0) {
                            mCurrentXvalueArrayList.add(currentTime);
                            double y2 = mProgram.blueCurve0.curvePoints.get(i + 1).value;
                            double x2 = mProgram.blueCurve0.curvePoints.get(i + 1).timestamp / 3600.0;
                            double y1 = mProgram.blueCurve0.curvePoints.get(i).value;
                            double x1 = mProgram.blueCurve0.curvePoints.get(i).timestamp / 3600.0;
                            if (x1 - x2 == 0) {
                                mCurrentYvalueArrayList.add(0);
                                break;
                            }
                            double m = (y1 - y2) / (x1 - x2);
                            double c = (y1 - m * x1);
                            double currentY = m * currentTime + c;
                            mCurrentYvalueArrayList.add((int) currentY);
                            break;
                        }

                    }
                }
                break;
            // white
            case 4:
                // White: same two-stage search and interpolation as red, over whiteCurve1 then
                // whiteCurve0.
                isFound = false;
                for (int i = mProgram.whiteCurve1.curvePoints.size() - 1; i >= 0; i--) {
                    if (currentTime >= mProgram.whiteCurve1.curvePoints.get(i).timestamp / 3600.0) {
                        isFound = true;
                        mCurrentXvalueArrayList.add(currentTime);
                        double y1 = mProgram.whiteCurve1.curvePoints.get(i).value;
                        double x1 = mProgram.whiteCurve1.curvePoints.get(i).timestamp / 3600.0;
                        double y2 = i == (mProgram.whiteCurve1.curvePoints.size() - 1) ? 0 :
                                mProgram.whiteCurve1.curvePoints.get(i + 1).value;
                        double x2 = i == (mProgram.whiteCurve1.curvePoints.size() - 1) ? 24 :
                                mProgram.whiteCurve1.curvePoints.get(i + 1).timestamp / 3600.0;
                        if (x1 - x2 == 0) {
                            mCurrentYvalueArrayList.add(0);
                            break;
                        }
                        double m = (y1 - y2) / (x1 - x2);
                        double c = (y1 - m * x1);
                        double currentY = m * currentTime + c;
                        mCurrentYvalueArrayList.add((int) currentY);
                        break;
                    }

                }
                if (!isFound) {
                    for (int i = mProgram.whiteCurve0.curvePoints.size() - 2; i >= 0; i--) {
                        if (currentTime >= mProgram.whiteCurve0.curvePoints.get(i).timestamp / 3600.0) {
                            mCurrentXvalueArrayList.add(currentTime);
                            double y2 = mProgram.whiteCurve0.curvePoints.get(i + 1).value;
                            double x2 = mProgram.whiteCurve0.curvePoints.get(i + 1).timestamp / 3600.0;
                            double y1 = mProgram.whiteCurve0.curvePoints.get(i).value;
                            double x1 = mProgram.whiteCurve0.curvePoints.get(i).timestamp / 3600.0;
                            if (x1 - x2 == 0) {
                                mCurrentYvalueArrayList.add(0);
                                break;
                            }
                            double m = (y1 - y2) / (x1 - x2);
                            double c = (y1 - m * x1);
                            double currentY = m * currentTime + c;
                            mCurrentYvalueArrayList.add((int) currentY);
                            break;
                        }

                    }
                }
                break;

            // Any channel outside 1–4 computes the marker from the red curves. None of the colour
            // branches further down match such a value, so the marker keeps the renderer's default
            // colour.
            default:

                isFound = false;
                for (int i = mProgram.redCurve1.curvePoints.size() - 1; i >= 0; i--) {
                    if (currentTime >= mProgram.redCurve1.curvePoints.get(i).timestamp / 3600.0) {
                        isFound = true;
                        mCurrentXvalueArrayList.add(currentTime);
                        double y1 = mProgram.redCurve1.curvePoints.get(i).value;
                        double x1 = mProgram.redCurve1.curvePoints.get(i).timestamp / 3600.0;
                        double y2 = i == (mProgram.redCurve1.curvePoints.size() - 1) ? 0 :
                                mProgram.redCurve1.curvePoints.get(i + 1).value;
                        double x2 = i == (mProgram.redCurve1.curvePoints.size() - 1) ? 24 :
                                mProgram.redCurve1.curvePoints.get(i + 1).timestamp / 3600.0;
                        if (x1 - x2 == 0) {
                            mCurrentYvalueArrayList.add(0);
                            break;
                        }
                        double m = (y1 - y2) / (x1 - x2);
                        double c = (y1 - m * x1);

                        double currentY = m * currentTime + c;
                        mCurrentYvalueArrayList.add((int) currentY);

                        break;
                    }

                }
                if (!isFound) {
                    for (int i = mProgram.redCurve0.curvePoints.size() - 2; i >= 0; i--) {
                        if (currentTime >= mProgram.redCurve0.curvePoints.get(i).timestamp / 3600.0) {
                            mCurrentXvalueArrayList.add(currentTime);
                            double y2 = mProgram.redCurve0.curvePoints.get(i + 1).value;
                            double x2 = mProgram.redCurve0.curvePoints.get(i + 1).timestamp / 3600.0;
                            double y1 = mProgram.redCurve0.curvePoints.get(i).value;
                            double x1 = mProgram.redCurve0.curvePoints.get(i).timestamp / 3600.0;
                            if (x1 - x2 == 0) {
                                mCurrentYvalueArrayList.add(0);
                                break;
                            }
                            double m = (y1 - y2) / (x1 - x2);
                            double c = (y1 - m * x1);
                            double currentY = m * currentTime + c;
                            mCurrentYvalueArrayList.add((int) currentY);
                            break;
                        }

                    }
                }


                break;
        }

        // Series data is built for every channel, not just the selected one: curve0 without its
        // shared last point, followed by all of curve1, with times converted to hours.
        ArrayList<Double> mChannel1XvalueArrayList = new ArrayList<Double>();
        ArrayList<Integer> mChannel1YvalueArrayList = new ArrayList<Integer>();
        for (int i = 0; i < mProgram.redCurve0.curvePoints.size() - 1; i++) {
            Double mXvalueDouble = mProgram.redCurve0.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel1XvalueArrayList.add(mXvalueDouble);
            mChannel1YvalueArrayList.add(mProgram.redCurve0.curvePoints.get(i).value);
        }
        for (int i = 0; i < mProgram.redCurve1.curvePoints.size(); i++) {
            Double mXvalueDouble = mProgram.redCurve1.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel1XvalueArrayList.add(mXvalueDouble);
            mChannel1YvalueArrayList.add(mProgram.redCurve1.curvePoints.get(i).value);
        }


        // Green series, built the same way as red.
        ArrayList<Double> mChannel2XvalueArrayList = new ArrayList<Double>();
        ArrayList<Integer> mChannel2YvalueArrayList = new ArrayList<Integer>();
        for (int i = 0; i < mProgram.greenCurve0.curvePoints.size() - 1; i++) {
            Double mXvalueDouble = mProgram.greenCurve0.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel2XvalueArrayList.add(mXvalueDouble);
            mChannel2YvalueArrayList.add(mProgram.greenCurve0.curvePoints.get(i).value);
        }
        for (int i = 0; i < mProgram.greenCurve1.curvePoints.size(); i++) {
            Double mXvalueDouble = mProgram.greenCurve1.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel2XvalueArrayList.add(mXvalueDouble);
            mChannel2YvalueArrayList.add(mProgram.greenCurve1.curvePoints.get(i).value);
        }


        // Blue series, built the same way as red.
        ArrayList<Double> mChannel3XvalueArrayList = new ArrayList<Double>();
        ArrayList<Integer> mChannel3YvalueArrayList = new ArrayList<Integer>();
        for (int i = 0; i < mProgram.blueCurve0.curvePoints.size() - 1; i++) {
            Double mXvalueDouble = mProgram.blueCurve0.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel3XvalueArrayList.add(mXvalueDouble);
            mChannel3YvalueArrayList.add(mProgram.blueCurve0.curvePoints.get(i).value);
        }
        for (int i = 0; i < mProgram.blueCurve1.curvePoints.size(); i++) {
            Double mXvalueDouble = mProgram.blueCurve1.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel3XvalueArrayList.add(mXvalueDouble);
            mChannel3YvalueArrayList.add(mProgram.blueCurve1.curvePoints.get(i).value);
        }

        // White series, built the same way as red.
        ArrayList<Double> mChannel4XvalueArrayList = new ArrayList<Double>();
        ArrayList<Integer> mChannel4YvalueArrayList = new ArrayList<Integer>();
        for (int i = 0; i < mProgram.whiteCurve0.curvePoints.size() - 1; i++) {
            Double mXvalueDouble = mProgram.whiteCurve0.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel4XvalueArrayList.add(mXvalueDouble);
            mChannel4YvalueArrayList.add(mProgram.whiteCurve0.curvePoints.get(i).value);
        }
        for (int i = 0; i < mProgram.whiteCurve1.curvePoints.size(); i++) {
            Double mXvalueDouble = mProgram.whiteCurve1.curvePoints.get(i).timestamp
                    / 3600.0;
            mChannel4XvalueArrayList.add(mXvalueDouble);
            mChannel4YvalueArrayList.add(mProgram.whiteCurve1.curvePoints.get(i).value);
        }

        // Unboxes the marker lists into primitive arrays, each of length 0 or 1.
        double[] mCurrentXValue = new double[mCurrentXvalueArrayList.size()];
        for (int i = 0; i < mCurrentXvalueArrayList.size(); i++) {
            mCurrentXValue[i] = mCurrentXvalueArrayList.get(i);
        }
        int[] mCurrentYValue = new int[mCurrentYvalueArrayList.size()];
        for (int i = 0; i < mCurrentYvalueArrayList.size(); i++) {
            mCurrentYValue[i] = mCurrentYvalueArrayList.get(i);
        }

        // One extra slot closes the line at (24 h, 0), so every curve runs down to zero at the end
        // of the day, matching how the interpolation treats the time after curve1's last point.
        double[] mChannel1XValue = new double[mChannel1XvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel1XvalueArrayList.size(); i++) {
            mChannel1XValue[i] = mChannel1XvalueArrayList.get(i);
        }
        mChannel1XValue[mChannel1XvalueArrayList.size()] = 24;
        int[] mChannel1YValue = new int[mChannel1YvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel1YvalueArrayList.size(); i++) {
            mChannel1YValue[i] = mChannel1YvalueArrayList.get(i);
        }
        mChannel1YValue[mChannel1XvalueArrayList.size()] = 0;

        double[] mChannel2XValue = new double[mChannel2XvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel2XvalueArrayList.size(); i++) {
            mChannel2XValue[i] = mChannel2XvalueArrayList.get(i);
        }
        // Channels 2–4 place their closing point at the index given by red's count, and the series
        // loop below walks red's array length for all four channels, so each channel is expected
        // to have as many points as red.
        mChannel2XValue[mChannel1XvalueArrayList.size()] = 24;
        int[] mChannel2YValue = new int[mChannel2YvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel2YvalueArrayList.size(); i++) {
            mChannel2YValue[i] = mChannel2YvalueArrayList.get(i);
        }
        mChannel2YValue[mChannel1XvalueArrayList.size()] = 0;

        double[] mChannel3XValue = new double[mChannel3XvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel3XvalueArrayList.size(); i++) {
            mChannel3XValue[i] = mChannel3XvalueArrayList.get(i);
        }
        mChannel3XValue[mChannel1XvalueArrayList.size()] = 24;
        int[] mChannel3YValue = new int[mChannel3YvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel3YvalueArrayList.size(); i++) {
            mChannel3YValue[i] = mChannel3YvalueArrayList.get(i);
        }
        mChannel3YValue[mChannel1XvalueArrayList.size()] = 0;

        double[] mChannel4XValue = new double[mChannel4XvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel4XvalueArrayList.size(); i++) {
            mChannel4XValue[i] = mChannel4XvalueArrayList.get(i);
        }
        mChannel4XValue[mChannel1XvalueArrayList.size()] = 24;
        int[] mChannel4YValue = new int[mChannel4YvalueArrayList.size() + 1];
        for (int i = 0; i < mChannel4YvalueArrayList.size(); i++) {
            mChannel4YValue[i] = mChannel4YvalueArrayList.get(i);
        }
        mChannel4YValue[mChannel1XvalueArrayList.size()] = 0;

        // Series and renderers are added in the same order below because the chart pairs the nth
        // series with the nth renderer; the marker series comes last in both lists.
        XYSeries channel1XYSeries = new XYSeries("channel1");
        XYSeries channel2XYSeries = new XYSeries("channel2");
        XYSeries channel3XYSeries = new XYSeries("channel3");
        XYSeries channel4XYSeries = new XYSeries("channel4");
        XYSeries currentXYSeries = new XYSeries("");

        // One loop fills all four channel series using red's array length as the bound for each of
        // them.
        for (int i = 0; i < mChannel1XValue.length; i++) {
            channel1XYSeries.add(mChannel1XValue[i], mChannel1YValue[i]);
            channel2XYSeries.add(mChannel2XValue[i], mChannel2YValue[i]);
            channel3XYSeries.add(mChannel3XValue[i], mChannel3YValue[i]);
            channel4XYSeries.add(mChannel4XValue[i], mChannel4YValue[i]);
        }

        // Adds the marker point, or nothing when no segment contained the current time.
        for (int i = 0; i < mCurrentXValue.length; i++) {
            currentXYSeries.add(mCurrentXValue[i], mCurrentYValue[i]);
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(channel1XYSeries);
        dataset.addSeries(channel2XYSeries);
        dataset.addSeries(channel3XYSeries);
        dataset.addSeries(channel4XYSeries);
        dataset.addSeries(currentXYSeries);

        // Marker renderer: line width 0 and a filled square with its value label displayed, so the
        // single point shows as a labelled dot rather than a line.
        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
        currentRenderer.setFillPoints(true);
        currentRenderer.setPointStrokeWidth(8);
        currentRenderer.setDisplayChartValues(true);
        currentRenderer.setDisplayChartValuesDistance(50);
        currentRenderer.setLineWidth(0);
        currentRenderer.setPointStyle(PointStyle.SQUARE);
        currentRenderer.setStroke(BasicStroke.SOLID);
        currentRenderer.setDisplayBoundingPoints(true);
        currentRenderer.setChartValuesTextSize(20);
        currentRenderer.setShowLegendItem(true);

        XYSeriesRenderer channel1Renderer = new XYSeriesRenderer();
        channel1Renderer.setColor(Color.RED);
        channel1Renderer.setFillPoints(true);
        // The selected channel's line is drawn at width 6 against 2 for the others, and the marker
        // takes that channel's colour; the same pattern repeats for green, blue and white.
        if (mSelectedChannel == 1) {
            currentRenderer.setColor(Color.RED);
            channel1Renderer.setLineWidth(6);
        } else {
            channel1Renderer.setLineWidth(2);
        }
        // Only the marker shows value labels; the channel lines show none.
        channel1Renderer.setDisplayChartValues(false);
        channel1Renderer.setDisplayChartValuesDistance(10);
        channel1Renderer.setPointStyle(PointStyle.POINT);
        channel1Renderer.setStroke(BasicStroke.SOLID);

        XYSeriesRenderer channel2Renderer = new XYSeriesRenderer();
        channel2Renderer.setColor(Color.GREEN);
        channel2Renderer.setFillPoints(true);
        if (mSelectedChannel == 2) {
            currentRenderer.setColor(Color.GREEN);
            channel2Renderer.setLineWidth(6);
        } else {
            channel2Renderer.setLineWidth(2);

        }
        channel2Renderer.setDisplayChartValues(false);
        channel2Renderer.setDisplayChartValuesDistance(10);
        channel2Renderer.setPointStyle(PointStyle.POINT);
        channel2Renderer.setStroke(BasicStroke.SOLID);

        XYSeriesRenderer channel3Renderer = new XYSeriesRenderer();
        channel3Renderer.setColor(Color.BLUE);
        channel3Renderer.setFillPoints(true);
        if (mSelectedChannel == 3) {
            currentRenderer.setColor(Color.BLUE);
            channel3Renderer.setLineWidth(6);
        } else {
            channel3Renderer.setLineWidth(2);
        }
        channel3Renderer.setDisplayChartValues(false);
        channel3Renderer.setDisplayChartValuesDistance(10);
        channel3Renderer.setPointStyle(PointStyle.POINT);
        channel3Renderer.setStroke(BasicStroke.SOLID);

        XYSeriesRenderer channel4Renderer = new XYSeriesRenderer();
        channel4Renderer.setColor(Color.WHITE);
        channel4Renderer.setFillPoints(true);
        if (mSelectedChannel == 4) {
            currentRenderer.setColor(Color.WHITE);
            channel4Renderer.setLineWidth(6);
        } else {
            channel4Renderer.setLineWidth(2);
        }
        channel4Renderer.setDisplayChartValues(false);
        channel4Renderer.setDisplayChartValuesDistance(10);
        channel4Renderer.setPointStyle(PointStyle.POINT);
        channel4Renderer.setStroke(BasicStroke.SOLID);

        // Fixed one-day view: x runs from 0 to 24 with one hand-made label per hour, setXLabels(0)
        // turns off the automatic x labels, y tops out at 100 with ten labels, and zoom, pan and
        // click are all disabled so the chart does not move.
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        multiRenderer.setXLabels(0);
        multiRenderer.setChartTitle("");
        multiRenderer.setXTitle("");
        multiRenderer.setYTitle("");
        multiRenderer.setChartTitleTextSize(28);
        multiRenderer.setAxisTitleTextSize(24);
        multiRenderer.setLabelsTextSize(24);
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setPanEnabled(false, false);
        multiRenderer.setClickEnabled(false);
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setShowGridY(true);
        multiRenderer.setShowGridX(true);
        multiRenderer.setFitLegend(true);
        multiRenderer.setShowGrid(true);
        multiRenderer.setZoomEnabled(false);
        multiRenderer.setExternalZoomEnabled(false);
        multiRenderer.setAntialiasing(true);
        multiRenderer.setInScroll(false);
        multiRenderer.setLegendHeight(30);
        multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multiRenderer.setYLabels(10);
        multiRenderer.setYAxisMax(100);
        multiRenderer.setXAxisMin(0);
        multiRenderer.setXAxisMax(24);
        multiRenderer.setBackgroundColor(Color.TRANSPARENT);
        multiRenderer.setApplyBackgroundColor(true);
        multiRenderer.setScale(2);
        multiRenderer.setPointSize(12);
        multiRenderer.setMargins(new int[]{30, 30, 30, 30});

        // Adds 25 labels, 0 through 24 inclusive, one at every whole hour.
        for (int i = 0; i <= 24; i++) {
            multiRenderer.addXTextLabel(i, String.valueOf(i));
        }

        multiRenderer.addSeriesRenderer(channel1Renderer);
        multiRenderer.addSeriesRenderer(channel2Renderer);
        multiRenderer.addSeriesRenderer(channel3Renderer);
        multiRenderer.addSeriesRenderer(channel4Renderer);
        multiRenderer.addSeriesRenderer(currentRenderer);

        // Found through the activity, so getActivity() must be non-null and the activity's layout
        // must contain dashboard_chart_layout.
        LinearLayout chartContainer = (LinearLayout) getActivity().findViewById(
                R.id.dashboard_chart_layout);
        // remove the old view
        chartContainer.removeAllViews();

        // A new chart view is created on every call instead of the old one being repainted.
        mChart = ChartFactory.getLineChartView(getActivity(), dataset,
                multiRenderer);
        chartContainer.addView(mChart);
    }

    @Override
    public void updateChart() {
        saveListDataToProgram(mAdapter.list);
        openChart();

    }
}
