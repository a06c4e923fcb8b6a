/*
 * Builds step and calorie upload payloads and posts them as JSON with OkHttp. createContent groups
 * hourly UploadNodes into per-day UploadDayNodes and uses the static mHistoryRecordMaps to skip
 * days whose totals match those last recorded. upload stamps the plan id and source on the day
 * nodes on a background thread, then enqueues a POST with token and device headers through
 * Firebase Performance's OkHttp wrapper. The static date format and history map are shared by
 * every caller.
 */
package egnc.moh.base.web.manager.health;

import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.welvolor.log.EvydLog;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StepsUploader {
    private static final OkHttpClient client = OkHttpUtils.buildDefaultOkClient();

    /**
     * Local-time format; buildNode depends on its "date time" shape when it splits on the space
     * and the colon.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Last reported totals per date, keyed by "yyyy-MM-dd"; they last for the process and are not
     * cleared by this class.
     */
    public static Map<String, StepsStaticsBean> mHistoryRecordMaps = new HashMap<>();

    public static void upload(StartOption startOption, List<UploadDayNode> nodeList, String source, final okhttp3.Callback callback) {
        Request.Builder builder = new Request.Builder();
        if (null != startOption.getHeaders() && !startOption.getHeaders().isEmpty()) {
            // Caller headers go first because Headers.of replaces the builder's whole header set;
            // the fixed headers are added after it so they survive.
            builder.headers(Headers.of(startOption.getHeaders()));
        }
        builder.addHeader("wlapp-token", startOption.getToken());
        builder.addHeader("device-id", DeviceUtils.getUniqueDeviceId());
        builder.addHeader("app-version", AppUtils.getAppVersionName());
        builder.addHeader("app-build-id", String.valueOf(AppUtils.getAppVersionCode()));
        builder.url(HttpUrl.parse(startOption.getUrl()));
        final String planId = startOption.getPlanId();
        // This one-slot array lets the inner callbacks read the Call created later in onSuccess;
        // it is still null if the task fails or is cancelled first.
        Call[] call = new Call[1];
        ThreadUtils.executeByCached(new ThreadUtils.Task<List<UploadDayNode>>() {
            @Override
            public List<UploadDayNode> doInBackground() throws Throwable {
               List<UploadDayNode> nodes = createContent(nodeList, source, planId);
               if(nodes.isEmpty()) {
                   // Throwing here sends an empty list to onFail, so the caller's callback gets an
                   // IOException with this message and no request is made.
                   throw new RuntimeException("No data need to report");
               }
               return nodes;
            }

            @Override
            public void onSuccess(List<UploadDayNode> result) {
                RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), GsonUtils.toJson(result));
                builder.post(body);
                call[0] = client.newCall(builder.build());
                // Without a caller callback, a default one logs failures and closes the response.
                okhttp3.Callback call2 = callback;
                if(call2 == null) {
                    call2 = new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            EvydLog.e(EVYDHealth.TAG, null, e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            EvydLog.d(EVYDHealth.TAG, response.toString(), null);
                            response.close();
                        }
                    };
                }
                // The Firebase wrapper enqueues the call as OkHttp would, while timing the
                // request.
                FirebasePerfOkHttpClient.enqueue(call[0], call2);
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onFailure(call[0], new IOException("Tack Canceled"));
                }
            }

            @Override
            public void onFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure(call[0], new IOException(t.getMessage()));
                }
            }
        });
    }

    public static UploadNode buildNode(String hour, int step, long startTime, long endTime, float calory) {
        String startTimeStr = format.format(startTime);
        String endTimeStr = format.format(endTime);
        String[] startTimeArray = startTimeStr.split(" ");
        // The uuid is the start date's digits plus the hour, so a start formatted as yyyy-MM-dd
        // HH:mm:ss yields yyyyMMddHH.
        String uuid = startTimeArray[0].replace("-", "").concat(startTimeArray[1].split(":")[0]);
        UploadNode node = new UploadNode();
        node.setSteps(step);
        node.setStartTime(startTimeStr);
        node.setEndTime(endTimeStr);
        node.setUuid(uuid);
        node.setHour(hour);
        node.setCalories(calory);
        return node;
    }

    public static UploadDayNode buildNode(int step, float calory, long startTime) {
        // Only the date part is kept; planId and source stay empty and the hourly nodes null until
        // createContent fills in plan and source.
        String startTimeStr = format.format(startTime).split(" ")[0];
        UploadDayNode node = new UploadDayNode("", startTimeStr, "", null);
        node.setSteps(step);
        node.setCalories(calory);
        return node;
    }

    public static List<UploadDayNode> createContent(List<UploadDayNode> uploadDayNodes, String source, String planId) {
       for(UploadDayNode uploadNode : uploadDayNodes) {
          // The list's nodes are changed in place, and the same list is returned.
          uploadNode.setPlanId(planId);
          uploadNode.setSource(source);
      }
        return uploadDayNodes;
    }

    /**
     * Expects uploadNodes ordered by start time, because a new day group opens whenever the date
     * changes, so interleaved dates would split one day into several groups.
     */
    public static List<UploadDayNode> createContent(List<UploadNode> uploadNodes, Map<String, UploadDayNode> stepDayNode, String planId, String source) {
        List<UploadDayNode> list = new ArrayList<>();
        String dateStr = "";
        List<UploadNode> nodes = null;
        StepsStaticsBean staticsBean = null;
        for (UploadNode node : uploadNodes) {
            // Nodes with zero steps and zero calories are dropped before grouping.
            if (isInvalidData(node)) {
                continue;
            }
            String date = node.getStartTime().split(" ")[0];
            // A date change closes the open day, which is emitted only if its totals differ from
            // the totals last recorded for that date.
            if (!dateStr.equals(date)) {
                StepsStaticsBean tempStepsStatics = mHistoryRecordMaps.get(dateStr);
                // The empty dateStr check skips the first valid node, when no day is open yet; the
                // comparison relies on StepsStaticsBean.equals.
                if (!TextUtils.isEmpty(dateStr) && !staticsBean.equals(tempStepsStatics)) {
                    UploadDayNode uploadDayNode = new UploadDayNode(planId, dateStr, source, nodes);
                    UploadDayNode stepDayNodeItem = stepDayNode.get(dateStr);
                    uploadDayNode.setVersion(AppUtils.getAppVersionName());
                    if (stepDayNodeItem != null) {
                        // The uploaded day totals come from stepDayNode when an entry exists; the
                        // hourly sums only decide whether the day is sent at all.
                        uploadDayNode.setSteps(stepDayNodeItem.getSteps());
                        uploadDayNode.setCalories(stepDayNodeItem.getCalories());
                    }
                    list.add(uploadDayNode);
                    // Recording the sums stops an unchanged day from being sent again; with hourly
                    // steps 100 and 50 on one day, the 150 stored here skips it next time unless
                    // the sum changes.
                    mHistoryRecordMaps.put(dateStr, staticsBean);
                }

                staticsBean = new StepsStaticsBean();
                nodes = new ArrayList<>();
                staticsBean.setDate(date);
                dateStr = date;
            }
            if (node.getSteps() != 0) {
                staticsBean.setSteps(staticsBean.getSteps() + node.getSteps());
            }
            if (node.getCalories() != 0) {
                staticsBean.setCalories(staticsBean.getCalories() + node.getCalories());
            }
            nodes.add(node);
        }
        // Closes the last open day; with no valid nodes staticsBean stays null and an empty list
        // is returned.
        StepsStaticsBean tempStepsStatics = mHistoryRecordMaps.get(dateStr);
        if (staticsBean != null && !staticsBean.equals(tempStepsStatics)) {
            UploadDayNode uploadDayNode = new UploadDayNode(planId, dateStr, source, nodes);
            UploadDayNode stepDayNodeItem = stepDayNode.get(dateStr);
            uploadDayNode.setVersion(AppUtils.getAppVersionName());
            if (stepDayNodeItem != null) {
                uploadDayNode.setSteps(stepDayNodeItem.getSteps());
                uploadDayNode.setCalories(stepDayNodeItem.getCalories());
            }
            list.add(uploadDayNode);
            mHistoryRecordMaps.put(dateStr, staticsBean);
        }
        return list;
    }

    private static boolean isInvalidData(UploadNode steps) {
        // A node with only calories or only steps is kept; only one that is zero on both is
        // invalid.
        boolean isOnlyInvalidData = (steps.getSteps() == 0 && steps.getCalories() == 0);
        return isOnlyInvalidData;
    }
}
