/*
 * Collects step and calorie history for the StepCounter interface from Google Fit's History and
 * Recording clients, while some reads and the permission check go through HealthConnectManager.
 * Public entry points store their listener in a field for that kind of request and call
 * checkPermissionsAndRun. That method checks Health Connect availability and permissions before
 * performActionForRequestCode starts a subscription, a segment read or a 30-day total read;
 * calorie totals skip that step. A segment read fetches hourly buckets in readSegmentData, then
 * daily buckets in readSegmentDayData, and hands the listener a JSON string built by
 * StepsUploader. The startTime and endTime fields carry the segment range across the permission
 * step, and resetTime sets them back to -1 when a bucketed read completes.
 */
package egnc.moh.base.web.manager.health;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.welvolor.log.EvydLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import egnc.moh.base.config.Constants;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.base.web.bean.HealthConnectDataBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Holds at most one pending request of each kind, because listeners and the segment range live in
 * instance fields rather than travelling with each call. Asynchronous completions read those
 * fields when they fire, so the order is always: store the listener, store or clear the range,
 * check permissions, then read.
 */
public class GoogleFitStepCounter implements StepCounter {
    
    /**
     * The ordinals double as activity request codes. handleActivityResult maps 0, 1 and 2 back to
     * SUBSCRIBE, READ_SEGMENT_DATA and READ_TOTAL_DATA, so reordering or inserting constants
     * changes which action a returned result triggers.
     */
    enum FitActionRequestCode {
        SUBSCRIBE,
        READ_SEGMENT_DATA,
        READ_TOTAL_DATA
    }
    /**
     * Data types the Google account must cover. oAuthPermissionsApproved checks the account
     * against this whole set and getGoogleAccount asks for the account with it, so any type read
     * elsewhere in the class is only part of that check if it is listed here.
     */
    public static final FitnessOptions fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_CALORIES_EXPENDED)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .addDataType(DataType.TYPE_DISTANCE_DELTA)
            .addDataType(DataType.TYPE_SPEED)
            .addDataType(DataType.AGGREGATE_SPEED_SUMMARY)
            .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
            .addDataType(DataType.TYPE_HEART_RATE_BPM)
            .build();
    
    /**
     * Evaluated once when the class loads; Q is API 29, the level where ACTIVITY_RECOGNITION
     * became a runtime permission, and requestRuntimePermissions uses this flag to decide whether
     * to ask for it.
     */
    public static final boolean runningQOrLater =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Used only to serialise HealthConnectDataBean results into getHCData log entries; its output
     * never reaches a listener.
     */
    Gson gson = new Gson();
    
    /**
     * Kept from the constructor. Only unsubscribe uses it, for the calorie recording client; every
     * other Fitness client here is built from the application context.
     */
    private Activity activity;
    /**
     * Each public entry point writes its listener here before any work starts, and callbacks read
     * the field when results arrive. A second call of the same kind before the first finishes
     * replaces the listener, so both results then go to the newer one.
     */
    private Callback subscribeCallback;
    private OnReadStepsListener readSegmentStepsListener;
    private OnReadStepsListener readTotalStepsListener;
    private OnReadStepsListener readTotalCaloryListener;
    /**
     * Range of the pending segment read in epoch milliseconds. checkPermissionsAndRun fills it and
     * performActionForRequestCode reads it after the permission check; -1 in both means nothing is
     * pending.
     */
    private long startTime = -1;
    private long endTime = -1;
    
    public GoogleFitStepCounter(Activity activity) {
        this.activity = activity;
    }
    
    private void resetTime() {
        startTime = -1;
        endTime = -1;
    }
    
    
    /**
     * Stores or clears the range, then asks Health Connect whether every permission is held. A
     * true answer runs the action, a false one goes to permissionDied. Each call builds a new
     * Continuation, so overlapping calls each get their own answer but share the fields.
     */
    private void checkPermissionsAndRun(FitActionRequestCode fitActionRequestCode,long startTime, long endTime) {
        // Only segment reads use a range, so every other request code clears whatever range an
        // earlier call left behind.
        if (fitActionRequestCode == FitActionRequestCode.READ_SEGMENT_DATA) {
            this.startTime = startTime;
            this.endTime = endTime;
        }else{
            resetTime();
        }
        try {
            // When Health Connect is reported unavailable, no permission check runs, getHealApk is
            // called instead and the caller's listener is not called at all.
            if(HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).checkAvailabilityStatus()){
                // hasAllPermissions is a Kotlin suspend function, so Java passes this hand-made
                // Continuation to receive the answer when the call suspends. EmptyCoroutineContext
                // means no dispatcher is imposed, and resumeWith runs on whatever thread the
                // manager resumes on.
                Continuation continuation = new Continuation() {
                    @NonNull
                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }
                    
                    // Only a Boolean result is acted on. true uploads the grant_success event and
                    // runs the action, and false reports -10002 through permissionDied. Any other
                    // result leaves the caller without a callback.
                    @Override
                    public void resumeWith(@NonNull Object o) {
                        if(o instanceof Boolean){
                            if((Boolean) o){
                                Map<String,Object> eventInfo = new HashMap<>();
                                eventInfo.put("current_step","grant_success");
                                EVYDHealth.uploadEvent(eventInfo);
                                performActionForRequestCode(fitActionRequestCode);
                            }else{
                                permissionDied(fitActionRequestCode);
                            }
                        }
                    }
                    
                };
                // A check that completes without suspending returns its result here and never
                // resumes the continuation, so it is passed on by hand.
                Object checked = HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).hasAllPermissions(continuation);
                if (checked != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    continuation.resumeWith(checked);
                }
            }else{
                HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).getHealApk();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs the action at once if the Google account already covers fitnessOptions. Otherwise it
     * uploads a fitSignIn event with account_state false and asks ServiceUtil for health
     * permission, posting that request on the main looper after 300 ms on API 33 and above, or
     * with no delay below that.
     */
    private void fitSignIn(FitActionRequestCode requestCode) {
        if (oAuthPermissionsApproved()) {
            performActionForRequestCode(requestCode);
        } else {
            Map<String,Object> eventInfo = new HashMap<>();
            eventInfo.put("current_step","fitSignIn");
            eventInfo.put("account_state",false);
            EVYDHealth.uploadEvent(eventInfo);
            Handler handler  = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // The Boolean in the callback decides between running the action and
                // permissionDied, and the String is ignored. Returning Unit.INSTANCE satisfies the
                // Kotlin function type this lambda implements.
                ServiceUtil.INSTANCE.requestHealthPermission(
                        (aBoolean, s) -> {
                            if(aBoolean){
                                performActionForRequestCode(requestCode);
                            }else{
                                permissionDied(requestCode);
                            }
                            return Unit.INSTANCE;
                        }
                );
            }, Build.VERSION.SDK_INT >= 33 ? 300 : 0);
        }
    }
    
    /**
     * Example: requestCode 2 with RESULT_OK runs READ_TOTAL_DATA, while requestCode 2 with
     * RESULT_CANCELED goes to oAuthErrorMsg, which reports CODE_GOOGLE_AUTH_FAILED to
     * readTotalStepsListener. Codes outside 0 to 2 are ignored, which also keeps values() from
     * being indexed out of range.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode >=0 &&requestCode <= 2){
            FitActionRequestCode fitActionRequestCode = FitActionRequestCode.values()[requestCode];
            if (resultCode == Activity.RESULT_OK) {
                performActionForRequestCode(fitActionRequestCode);
            } else {
                oAuthErrorMsg(fitActionRequestCode, resultCode);
            }
        }
    }
    
    /**
     * Returns a fixed label that does not vary with which backend a particular read used.
     */
    @Override
    public String getSource() {
        return "HealthConnect";
    }
    
    /**
     * Stores the listener and reads at once, without going through checkPermissionsAndRun. An
     * empty or reversed range makes readCaloryData return with no callback at all.
     */
    @Override
    public void getTotalCaloryData(long startTime, long endTime, OnReadStepsListener onGetCaloryListener) {
        this.readTotalCaloryListener = onGetCaloryListener;
        readCaloryData(startTime,endTime);
    }
    
    /**
     * Turns a request code into work. READ_SEGMENT_DATA reads the startTime and endTime fields
     * that checkPermissionsAndRun filled before the permission check, while READ_TOTAL_DATA
     * ignores them and builds its own window. Both reads are handed to ThreadUtils.runOnUiThread,
     * so they start on the UI thread whichever thread the permission answer arrived on.
     */
    private void performActionForRequestCode(FitActionRequestCode requestCode) {
        switch (requestCode) {
            // SUBSCRIBE starts the recording subscriptions.
            case SUBSCRIBE:
                subscribeFromGoogleFit();
                break;
            case READ_SEGMENT_DATA:
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readSegmentData(startTime, endTime);
                    }
                });
                break;
            case READ_TOTAL_DATA:
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readTotalData();
                    }
                });
                break;
        }
    }
    
    /**
     * Builds one message holding the action name and result code and sends it to the listener for
     * that action if one is set; the message is logged either way. Example: READ_TOTAL_DATA with
     * resultCode 0 gives " There was an error signing into Fit.(READ_TOTAL_DATA,0)".
     */
    private void oAuthErrorMsg(FitActionRequestCode requestCode, int resultCode) {
        String errorMsg = " There was an error signing into Fit." + "(" + requestCode.name() + "," + resultCode + ")";
        switch (requestCode) {
            case READ_SEGMENT_DATA:
                if (readSegmentStepsListener != null) {
                    readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_GOOGLE_AUTH_FAILED, new RuntimeException(errorMsg));
                }
                break;
            case READ_TOTAL_DATA:
                if (readTotalStepsListener != null) {
                    readTotalStepsListener.onError(EVYDHealth.ErrorCode.CODE_GOOGLE_AUTH_FAILED, new RuntimeException(errorMsg));
                }
                break;
            case SUBSCRIBE:
                if (subscribeCallback != null) {
                    subscribeCallback.onError(EVYDHealth.ErrorCode.CODE_GOOGLE_AUTH_FAILED, new RuntimeException(errorMsg));
                }
                break;
        }
        Log.e("EVYDHealth", errorMsg);
    }
    
    /**
     * Answers whether Google Fit can be used with the current account. Play Services availability
     * is checked first, then the account's grants for fitnessOptions. The result is a boxed
     * Boolean, but every path returns true or false, never null.
     */
    public static final Boolean oAuthPermissionsApproved() {
        try {
            int isGooglePlayServicesAvailable = GoogleApiAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(EvydEnvironment.getApp());
            EvydLog.d2File("GoogleFitStepCounter",
                    "isGooglePlayServicesAvailable = " + isGooglePlayServicesAvailable);
            // These four codes mean Play Services cannot serve requests as installed. Any other
            // code, including SUCCESS, continues to the account check.
            if (isGooglePlayServicesAvailable == ConnectionResult.SERVICE_MISSING
                    || isGooglePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || isGooglePlayServicesAvailable == ConnectionResult.SERVICE_DISABLED
                    || isGooglePlayServicesAvailable == ConnectionResult.SERVICE_INVALID
            ) {
                return false;
            }
            // Checks the account from getGoogleAccount against every type in fitnessOptions. Any
            // exception on the way is written to the file log and the method falls through to
            // false.
            boolean hasPermissions = GoogleSignIn.hasPermissions(getGoogleAccount(), fitnessOptions);
            EvydLog.d2File("GoogleFitStepCounter",
                    "GoogleSignIn.hasPermissions's checkResult = " + hasPermissions);
            return hasPermissions;
        } catch (Exception e) {
            e2FileLog("GoogleFitStepCounter", "", e);
        }
        return false;
    }
    
    /**
     * Every Fitness client in this class that takes an account gets this one, requested for
     * fitnessOptions with the application context.
     */
    public static final GoogleSignInAccount getGoogleAccount() {
        return GoogleSignIn.getAccountForExtension(EvydEnvironment.getApp(), fitnessOptions);
    }
    
    /**
     * The 0,0 range is thrown away, because checkPermissionsAndRun clears the time fields for
     * every code except READ_SEGMENT_DATA.
     */
    @Override
    public void subscribe(Callback callback) {
        subscribeCallback = callback;
        checkPermissionsAndRun(FitActionRequestCode.SUBSCRIBE,0,0);
    }
    
    /**
     * Starts two independent recording subscriptions after uploading a subscribeFromGoogleFit
     * event. Only the step-count subscription reports back: success calls onSuccess and failure
     * reports CODE_SUBSCRIBE_ERR. The calorie subscription's outcome is dropped, so the callback
     * can report success while calories are not being recorded.
     */
    private void subscribeFromGoogleFit() {
        Map<String,Object> eventInfo = new HashMap<>();
        eventInfo.put("current_step","subscribeFromGoogleFit");
        EVYDHealth.uploadEvent(eventInfo);
        // An exception while building the clients or starting a subscription is printed and
        // written to the file log; subscribeCallback is not told.
        try {
            Fitness.getRecordingClient(EvydEnvironment.getApp(), getGoogleAccount())
                    .subscribe(DataType.TYPE_CALORIES_EXPENDED)
                    .addOnSuccessListener( new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
            Fitness.getRecordingClient(EvydEnvironment.getApp(), getGoogleAccount())
                    .subscribe(DataType.TYPE_STEP_COUNT_DELTA)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            if (subscribeCallback != null) {
                                subscribeCallback.onSuccess();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (subscribeCallback != null) {
                                subscribeCallback.onError(EVYDHealth.ErrorCode.CODE_SUBSCRIBE_ERR, e);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            e2FileLog("GoogleFitStepCounter", "", e);
        }
    }
    
    /**
     * Mirrors subscribeFromGoogleFit in reverse. Only the step-count unsubscribe reports to the
     * callback passed in here, not to the stored subscribeCallback; the calorie result is
     * discarded.
     */
    @Override
    public void unsubscribe(Callback callback) {
        Fitness.getRecordingClient(activity, getGoogleAccount())
                .unsubscribe(DataType.TYPE_CALORIES_EXPENDED)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void avoid) {
                        
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
        Fitness.getRecordingClient(EvydEnvironment.getApp(), getGoogleAccount())
                .unsubscribe(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void avoid) {
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.onError(EVYDHealth.ErrorCode.CODE_UNSUBSCRIBE_ERR, e);
                    }
                });
    }
    
    /**
     * The range is only stored here and is checked later in readSegmentData. An invalid range
     * therefore still goes through the permission step before onError fires.
     */
    @Override
    public void getSegmentsSteps(long startTime, long endTime, OnReadStepsListener stepsListener) {
        this.readSegmentStepsListener = stepsListener;
        checkPermissionsAndRun(FitActionRequestCode.READ_SEGMENT_DATA,startTime,endTime);
    }
    
    /**
     * The -1 bounds are not used, since checkPermissionsAndRun clears the fields for this code and
     * readTotalData picks its own 30-day window.
     */
    @Override
    public void getTotalSteps(OnReadStepsListener onReadStepsListener) {
        this.readTotalStepsListener = onReadStepsListener;
        checkPermissionsAndRun(FitActionRequestCode.READ_TOTAL_DATA,-1,-1);
    }
    
    
    /**
     * Pairs a history read that is already running with the slice it covers, so the background
     * loop can attach the right bounds to each awaited result.
     */
    class SegmentNode {
        Task<DataReadResponse> task;
        long startTime;
        long endTime;
    }
    
    /**
     * Validates the range, then either reads one-hour buckets over the whole range and passes them
     * on to readSegmentDayData, or queues separate reads awaited on a CPU thread. Example: 09:00
     * to 12:00 of one day takes the bucket branch and yields up to three hourly nodes, then the
     * daily read.
     */
    private void readSegmentData(long startTime, long endTime) {
        // Negative bounds include the -1 that resetTime writes, so a segment action that runs
        // after the fields were cleared fails here with CODE_READ_STEPS_ERR instead of querying.
        if (startTime < 0 || endTime < 0 || endTime < startTime) {
            if (readSegmentStepsListener != null) {
                readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR, new IllegalArgumentException("One argument is invalid"));
            }
            Log.e("EVYDHealth",
                    "readSegmentData--> startTime:" + startTime + " endTime:" + endTime);
            return;
        }
        // Final copies let the completion callbacks below use the range after this method has
        // returned.
        final long finalEndTime = endTime;
        final long finalStartTime = startTime;
        // Running totals over every hourly node. The same bean travels to readSegmentDayData and
        // is handed to the listener next to the JSON content.
        StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
        if (startTime < endTime) {
            
            // One request covers both types with one-hour buckets over the whole range, so a
            // single completion callback sees every hour.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .bucketByTime(1, TimeUnit.HOURS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            Fitness.getHistoryClient(EvydEnvironment.getApp(), getGoogleAccount())
                    .readData(readRequest)
                    .addOnCompleteListener(new OnCompleteListener<DataReadResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<DataReadResponse> task) {
                            if (task.isSuccessful()) {
                                
                                // The response is split per bucket; bucket bounds in milliseconds
                                // become the node's start and end.
                                DataReadResponse response = task.getResult();
                                List<UploadNode> nodes = new ArrayList<>();
                                // No buckets leaves nodes empty, and readSegmentDayData then
                                // reports "no data".
                                if (response.getBuckets() != null && response.getBuckets().size() > 0) {
                                    for (Bucket bucket : response.getBuckets()) {
                                        long stt = bucket.getStartTime(TimeUnit.MILLISECONDS);
                                        long edt = bucket.getEndTime(TimeUnit.MILLISECONDS);
                                        DataSet dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                                        DataSet caloryDataSet = bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
                                        float caloryCost = 0;
                                        float realCaloryCost = 0;
                                        // Each point is rounded to whole units before being scaled
                                        // by 1000, so fractions are lost point by point: 12.4 and
                                        // 3.6 add up to 12000 + 4000 = 16000. realCaloryCost
                                        // repeats the sum without points whose original stream is
                                        // named "user_input"; if the 3.6 came from one, it is
                                        // 12000.
                                        if(!caloryDataSet.isEmpty()) {
                                            for (DataPoint point : caloryDataSet.getDataPoints()) {
                                                caloryCost += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat()) * 1000;
                                                String streamName = point.getOriginalDataSource().getStreamName();
                                                if (!"user_input".equals(streamName)) {
                                                    realCaloryCost += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat()) * 1000;
                                                }
                                            }
                                        }
                                        int steps = 0;
                                        int realSteps = 0;
                                        // Steps are split the same way: 500 sensor steps plus 200
                                        // from a "user_input" stream give steps 700 and realSteps
                                        // 500. A point whose value cannot be read as int is
                                        // skipped rather than failing the bucket.
                                        if(!dataSet.isEmpty()) {
                                            for (DataPoint point : dataSet.getDataPoints()) {
                                                try {
                                                    steps += point.getValue(Field.FIELD_STEPS).asInt();
                                                } catch (Exception a){}
                                                String streamName = point.getOriginalDataSource().getStreamName();
                                                if (!"user_input".equals(streamName)) {
                                                    try {
                                                        realSteps += point.getValue(Field.FIELD_STEPS).asInt();
                                                    } catch (Exception a){}
                                                }
                                            }
                                        }
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(stt);
                                        int shour = calendar.get(Calendar.HOUR_OF_DAY);
                                        calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(stt);
                                        int ehour = calendar.get(Calendar.HOUR_OF_DAY);
                                        if (shour == ehour) {
                                            ehour += 1;
                                        }
                                        // Two-digit hour label for the node: 9 becomes "09" and 14
                                        // stays "14".
                                        String date = ehour < 10 ? "0" + ehour : String.valueOf(ehour);
                                        // buildNode takes the totals that include user input; the
                                        // figures without it are set on the node afterwards. Only
                                        // the totals feed sumStaticsBean.
                                        UploadNode node = StepsUploader.
                                                buildNode(date, steps, stt, edt, caloryCost);
                                        node.setRealCalories(realCaloryCost);
                                        node.setRealSteps(realSteps);
                                        nodes.add(node);
                                        sumStaticsBean.setSteps(sumStaticsBean.getSteps()+steps);
                                        sumStaticsBean.setCalories(sumStaticsBean.getCalories()+caloryCost);
                                    }
                                }
                                // The hourly nodes are complete here, but the listener is only
                                // called once the daily read started by readSegmentDayData has
                                // finished.
                                readSegmentDayData(finalStartTime, finalEndTime,nodes,sumStaticsBean);
                            } else {
                                // A failed hourly read ends the request here with the task's
                                // exception, and no daily read is started.
                                if (readSegmentStepsListener != null) {
                                    readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR,
                                            task.getException());
                                }
                            }
                            // Runs on success and failure alike. readSegmentDayData got the range
                            // as arguments, so clearing the fields here does not affect the daily
                            // read still in flight.
                            resetTime();
                        }
                    });
        } else {
            // read hour by hour, each range is queried separately
            long oneHour = 60 * 60 * 1000L;
            // This branch is reached when startTime equals endTime. With equal bounds
            // currStartTime is not below endTime, so no slice is queued.
            long currStartTime = startTime;
            Queue<SegmentNode> segmentRep = new LinkedList<>();
            while (currStartTime < endTime) {
                // Cuts the range into one-hour slices and shortens the last one: 09:00 to 11:30
                // would give 09:00-10:00, 10:00-11:00 and 11:00-11:30.
                long tmpEndTime = currStartTime + oneHour > endTime ?
                        endTime : currStartTime + oneHour;
                final DataReadRequest readRequest = new DataReadRequest.Builder()
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .read(DataType.TYPE_CALORIES_EXPENDED)
                        .setTimeRange(currStartTime, tmpEndTime, TimeUnit.MILLISECONDS)
                        .build();
                // Each read is started here on the calling thread, so the requests run at the same
                // time; the queue keeps them in start order for the background loop.
                Task<DataReadResponse> task = Fitness.getHistoryClient(
                                EvydEnvironment.getApp(),
                                getGoogleAccount())
                        .readData(readRequest);
                SegmentNode node = new SegmentNode();
                node.startTime = currStartTime;
                node.endTime = tmpEndTime;
                node.task = task;
                segmentRep.offer(node);
                currStartTime = tmpEndTime;
            }
    
            // Tasks.await blocks and must not be called on the main thread, so all waiting happens
            // on a ThreadUtils CPU pool thread. The result, a cancel or a failure then comes back
            // through the matching callback below.
            ThreadUtils.executeByCpu(new ThreadUtils.Task<List<UploadNode>>() {
                @Override
                public List<UploadNode> doInBackground() throws Throwable {
                    List<UploadNode> nodes = new ArrayList<>();
                    int order = 0;
                    while (!segmentRep.isEmpty()) {
                        SegmentNode node = segmentRep.poll();
                        // A failed read makes await throw, which ends the whole loop and reaches
                        // onFail; nodes already collected are dropped.
                        DataReadResponse response = Tasks.await(node.task);
                        DataSet dataSet = response.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                        DataSet caloryDataSet = response.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
                        // Calories here are summed as read, without the rounding and 1000 scaling
                        // of the bucket branch. User-input points are not separated out, and no
                        // real figures are set on these nodes.
                        float caloryCost = 0;
                        if(!caloryDataSet.isEmpty()) {
                            for (DataPoint point : caloryDataSet.getDataPoints()) {
                                try {
                                    caloryCost += point.getValue(Field.FIELD_CALORIES).asFloat();
                                }catch (Exception a){}
                            }
                        }
                        int steps = 0;
                        if(!dataSet.isEmpty()) {
                            for (DataPoint point : dataSet.getDataPoints()) {
                                try {
                                    steps += point.getValue(Field.FIELD_STEPS).asInt();
                                }catch (Exception a){}
                            }
                        }
                        // Labels count slices from 1 and wrap after 24, so the 25th slice is
                        // labelled "01" again; a label is a position in the range, not a clock
                        // hour.
                        order++;
                        if(order > 24){
                            order = 1;
                        }
                        String date = order < 10 ? "0" + order : "" + order;
                        UploadNode uploadNode = StepsUploader.
                                buildNode(date, steps, node.startTime, node.endTime, caloryCost);
                        sumStaticsBean.setSteps(sumStaticsBean.getSteps()+steps);
                        sumStaticsBean.setCalories(sumStaticsBean.getCalories()+caloryCost);
                        nodes.add(uploadNode);
                    }
                    return nodes;
                }
        
                @Override
                public void onSuccess(List<UploadNode> result) {
                    // The node list goes to the listener as it is; no daily read runs and no JSON
                    // content is built on this path.
                    if (readSegmentStepsListener != null) {
                        readSegmentStepsListener.onGetSteps(result,
                                finalStartTime, finalEndTime, sumStaticsBean);
                    }
                }
        
                @Override
                public void onCancel() {
                    Log.d("EVYDHealth", "task canceled");
                    if (readSegmentStepsListener != null) {
                        readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR,
                                new RuntimeException("task canceled"));
                    }
                }
        
                @Override
                public void onFail(Throwable t) {
                    // The failure is wrapped in a RuntimeException so the listener always receives
                    // an Exception type, whatever Throwable the background work raised.
                    t.printStackTrace();
                    if (readSegmentStepsListener != null) {
                        readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR,new RuntimeException(t));
                    }
                }
            });
        }
    }
    
    /**
     * Health Connect counterpart of readSegmentData. On API 28 and above it asks
     * computeAllHealthWithoutInput for one aggregate over the range and delivers a single node and
     * the totals as JSON. Below API 28, or with startTime equal to endTime, nothing is requested
     * and the listener is not called.
     */
    private void readSegmentData2(long startTime, long endTime) {
        if(Build.VERSION.SDK_INT < 28){
            return;
        }
        if (startTime < 0 || endTime < 0 || endTime < startTime) {
            if (readSegmentStepsListener != null) {
                readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR, new IllegalArgumentException("One argument is invalid"));
            }
            Log.e("EVYDHealth",
                    "readSegmentData--> startTime:" + startTime + " endTime:" + endTime);
            return;
        }
        final long finalEndTime = endTime;
        final long finalStartTime = startTime;
        StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
        List<UploadNode> uploadNodes = new ArrayList<>();
        Map<String, UploadDayNode> uploadDayNodes = new HashMap<>();
        if (startTime < endTime) {
            Continuation continuation = new Continuation() {
                @NonNull
                @Override
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }
    
                @Override
                public void resumeWith(@NonNull Object o) {
                    // Only a HealthConnectDataBean result is used; any other object, including a
                    // failure from the suspend call, is ignored and the listener gets nothing.
                    if(o instanceof HealthConnectDataBean){
                        Map<String, Object> logMap = new HashMap<>();
                        // The bean is serialised into a getHCData log entry. If that throws, the
                        // entry records the exception message instead, and processing goes on
                        // either way.
                        try {
                            Type listType = new TypeToken<HealthConnectDataBean>() {}.getType();
                            String callBackData = gson.toJson((HealthConnectDataBean)o,listType);
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT, callBackData);
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }catch (Exception e){
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+e.getMessage().toString());
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }
                        // The aggregate's totals overwrite the bean's zeroes. The same figures are
                        // then used as both the total and the real values of the single node.
                        sumStaticsBean.setSteps(((HealthConnectDataBean) o).getStepAmount().intValue());
                        sumStaticsBean.setCalories(((HealthConnectDataBean) o).getCaloriesAmount().floatValue());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(((HealthConnectDataBean) o).getStartTime());
                        int shour = calendar.get(Calendar.HOUR_OF_DAY);
                        Calendar.getInstance().setTimeInMillis(((HealthConnectDataBean) o).getEndTime());
                        int ehour = calendar.get(Calendar.HOUR_OF_DAY);
                        if (shour == ehour) {
                            ehour += 1;
                        }
                        String date = ehour < 10 ? "0" + ehour : String.valueOf(ehour);
                        UploadNode node = StepsUploader.
                                buildNode(date, sumStaticsBean.getSteps(), ((HealthConnectDataBean) o).getStartTime(), ((HealthConnectDataBean) o).getEndTime(), sumStaticsBean.getCalories());
                        node.setRealCalories(sumStaticsBean.getCalories());
                        node.setRealSteps(sumStaticsBean.getSteps());
                        uploadNodes.add(node);
                        
                        // createContent gets the single node and an empty day map, whereas
                        // readSegmentDayData supplies daily nodes.
                        String nodes = GsonUtils.toJson(StepsUploader.createContent(uploadNodes, uploadDayNodes, "", ""));
                        readSegmentStepsListener.onGetSteps(nodes,
                            finalStartTime, finalEndTime, sumStaticsBean);
                    }
                }
            };
            try {
                // The listener's callbacks only write logs. When isMergeHCEventTrackingWhenRead is
                // true, requestTimes, totalDataCallback and negativeDateCallback return early and
                // allMidDataCallback reports everything in one entry. Otherwise each logs on its
                // own and allMidDataCallback does nothing. limitCallback logs in both modes.
                HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).computeAllHealthWithoutInput(startTime, endTime, new HCLimitErrorListener() {
                    @Override
                    public void requestTimes(long times) {
                        if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                            return;
                        }
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES,"请求次数=>"+times);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
    
                    @Override
                    public void limitCallback(@NonNull String limit) {
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+limit);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                    
                    @Override
                    public void totalDataCallback(@NonNull List<HealthConnectDataBean> datalist) {
                        if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                            return;
                        }
                        try {
                            Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                            String logInfo = gson.toJson(datalist,listType);
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,logInfo);
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }catch (Exception e){
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,"error=>"+e.getMessage().toString());
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }
                    }
                    
                    @Override
                    public void negativeDateCallback(@NonNull List<HealthConnectDataBean> datalist) {
                        if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                            return;
                        }
                        try {
                            Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                            String logInfo = gson.toJson(datalist,listType);
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,logInfo);
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }catch (Exception e){
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                            logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,"error=>"+e.getMessage().toString());
                            LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                        }
                    }
                    
                    @Override
                    public void allMidDataCallback(@NonNull List<HealthConnectDataBean> totalList, @NonNull List<HealthConnectDataBean> negativeList, long cost) {
                        if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                            HealthCommonManager.hcAllMidDataLogReport("readSegmentData","computeAllHealthWithoutInput",totalList,negativeList,cost);
                        }
                    }
                }, continuation);
            }catch (Exception e){
                Map<String, Object> logMap = new HashMap<>();
                logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readSegmentData");
                logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"computeAllHealthWithoutInput");
                logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+e.getMessage().toString());
                LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                e.printStackTrace();
            }
        }
        
    }
    /**
     * Second stage of the bucket read. It asks for one-day buckets over the same range, counts
     * only points not from a "user_input" stream for both steps and calories, and keys the day
     * nodes by date. The listener gets JSON built from the hourly and daily nodes only if both are
     * non-empty; otherwise it gets CODE_READ_STEPS_ERR with "no data".
     */
    private void readSegmentDayData(long startTime, long endTime, List<UploadNode> uploadNodes,
                                    StepsStaticsBean sumStaticsBean) {
        // An empty or reversed range does nothing and calls no listener. readSegmentData only
        // calls this from the branch where startTime is below endTime.
        if (startTime < endTime) {
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            Fitness.getHistoryClient(EvydEnvironment.getApp(), getGoogleAccount())
                    .readData(readRequest)
                    .addOnCompleteListener(new OnCompleteListener<DataReadResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<DataReadResponse> task) {
                            if (task.isSuccessful()) {
                                DataReadResponse response = task.getResult();
                                Map<String, UploadDayNode> nodes = new HashMap<>();
            
                                if (response.getBuckets() != null && response.getBuckets().size() > 0) {
                                    for (Bucket bucket : response.getBuckets()) {
                                        long stt = bucket.getStartTime(TimeUnit.MILLISECONDS);
                
                                        DataSet dataSet = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                                        DataSet caloryDataSet = bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
                                        float caloryCost = 0;
                                        if(!caloryDataSet.isEmpty()) {
                                            for (DataPoint point : caloryDataSet.getDataPoints()) {
                                                String streamName = point.getOriginalDataSource().getStreamName();
                                                if (!"user_input".equals(streamName)) {
                                                    try {
                                                        // Calories use the same round-then-scale step as the
                                                        // hourly nodes: 250.4 becomes 250000.
                                                        caloryCost += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat()) * 1000;
                                                    }catch (Exception a){}
                                                }
                                            }
                                        }
                                        int steps = 0;
                                        if(!dataSet.isEmpty()) {
                                            for (DataPoint point : dataSet.getDataPoints()) {
                                                String streamName = point.getOriginalDataSource().getStreamName();
                                                if (!"user_input".equals(streamName)) {
                                                    try {
                                                        steps += point.getValue(Field.FIELD_STEPS).asInt();
                                                    }catch (Exception a){}
                                                }
                                            }
                                        }
                
                                        UploadDayNode node = StepsUploader
                                                .buildNode(steps, caloryCost, stt);
                                        node.setSteps(steps);
                                        node.setCalories(caloryCost);
                                        // A HashMap keyed by date string, so if two buckets
                                        // produce the same date, only the later one is kept.
                                        nodes.put(node.getDate(), node);
                                    }
                                }
                                if (uploadNodes != null
                                        && !uploadNodes.isEmpty() && !nodes.isEmpty()) {
                                    String content = GsonUtils.toJson(StepsUploader.createContent(uploadNodes, nodes, "", ""));
                                    readSegmentStepsListener.onGetSteps(content,
                                            startTime, endTime, sumStaticsBean);
                                } else {
                                    if (readSegmentStepsListener != null) {
                                        readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR,
                                                new Exception("no data"));
                                    }
                                }
                            } else {
                                // A failed daily read reports the task's exception, and the hourly
                                // nodes gathered earlier are dropped.
                                if (readSegmentStepsListener != null) {
                                    readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR, task.getException());
                                }
                            }
                            // Clears the range on every outcome of the daily read.
                            resetTime();
                        }
                    });
        }
    }
    
    /**
     * readDailyTotal returns the day's aggregated step count as a data set; only its first point
     * is read, and an empty set or an unreadable value gives 0. The startTime and endTime fields
     * passed on are -1 on the READ_TOTAL_DATA path, because checkPermissionsAndRun cleared them.
     */
    private void readTotalData2() {
        Fitness.getHistoryClient(EvydEnvironment.getApp(),
                getGoogleAccount())
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnCompleteListener(new OnCompleteListener<DataSet>() {
                    @Override
                    public void onComplete(@NonNull Task<DataSet> task) {
                        if (task.isSuccessful()) {
                            DataSet totalSet = task.getResult();
                            int total = 0;
                            if (!totalSet.isEmpty()) {
                                try {
                                    total = totalSet.getDataPoints().get(0)
                                            .getValue(Field.FIELD_STEPS).asInt();
                                } catch (Exception a) {}
                            }
                            StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
                            sumStaticsBean.setSteps(total);
                            if (readTotalStepsListener != null) {
                                readTotalStepsListener.onGetSteps(total,
                                        startTime, endTime, sumStaticsBean);
                            }
                            Log.i("EVYDHealth", "Total steps:" + total);
                        } else {
                            if (readTotalStepsListener != null) {
                                readTotalStepsListener.onError(EVYDHealth.ErrorCode.CODE_READ_STEPS_ERR,
                                        task.getException());
                            }
                        }
                        resetTime();
                    }
                });
    }
    
    /**
     * Asks combineOnlyStepWithoutUserInput for the last 30 days and adds up getStepAmount over the
     * returned list. The listener receives the double total, the window and a bean holding the
     * total cast to int.
     */
    private void readTotalData() {
        Long endTime = System.currentTimeMillis();
        // 30*24*60*60*1000L is 2,592,000,000 ms. The L makes the last multiplication long; in int
        // the product would pass 2,147,483,647 and wrap.
        Long startTime = endTime - 30*24*60*60*1000L;
        Continuation continuation = new Continuation() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NonNull Object o) {
                // Only a List result is acted on, and resetTime runs only on that path; any other
                // result leaves the listener uncalled.
                if(o instanceof List){
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String callBackData = gson.toJson(o,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT, callBackData);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                    List<HealthConnectDataBean> healthConnectDataBeans = (List<HealthConnectDataBean>) o;
                    double total = 0;
                    for (HealthConnectDataBean result : healthConnectDataBeans) {
                        // Amounts add up as doubles: 4200.0 and 3100.0 give 7300.0, the bean gets
                        // (int) 7300 and onGetSteps gets the double itself.
                        total = result.getStepAmount() + total;
                    }
                    StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
                    sumStaticsBean.setSteps((int) total);
                    if (readTotalStepsListener != null) {
                        // startTime and endTime here are this method's local window, not the
                        // fields, because the locals shadow them inside the continuation.
                        readTotalStepsListener.onGetSteps(total,
                                startTime, endTime, sumStaticsBean);
                    }
                    resetTime();
                }
            }
        };
        // Below API 26 no request is made and the listener is never called.
        if(Build.VERSION.SDK_INT >= 26){
            // The listener below follows the same logging split as in readSegmentData2, tagged
            // with readTotalData as the calling method.
            HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).combineOnlyStepWithoutUserInput(startTime,endTime, new HCLimitErrorListener() {
                @Override
                public void requestTimes(long times) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES, "请求次数=>" + times);
                    LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                }
    
                @Override
                public void limitCallback(@NonNull String limit) {
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+limit);
                    LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                }
                
                @Override
                public void totalDataCallback(@NonNull List<HealthConnectDataBean> datalist) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String logInfo = gson.toJson(datalist,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,logInfo);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                }
                
                @Override
                public void negativeDateCallback(@NonNull List<HealthConnectDataBean> datalist) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String logInfo = gson.toJson(datalist,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,logInfo);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readTotalData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyStepWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                }
                
                @Override
                public void allMidDataCallback(@NonNull List<HealthConnectDataBean> totalList, @NonNull List<HealthConnectDataBean> negativeList, long cost) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        HealthCommonManager.hcAllMidDataLogReport("readTotalData","combineOnlyStepWithoutUserInput",totalList,negativeList,cost);
                    }
                }
            },continuation);
        }
    }
    
    /**
     * Reads calories for the range with no time buckets, so a single data set from the response
     * covers the whole range.
     */
    private void readCaloryData(long startTime, long endTime) {
        // An empty or reversed range returns without touching the listener.
        if (startTime >= endTime) {
            return;
        }
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_CALORIES_EXPENDED)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
        // The listener gets a Pair of (all calories, calories without "user_input"), both rounded
        // and scaled by 1000 as in readSegmentData. A failed task reports -10006.
        Fitness.getHistoryClient(EvydEnvironment.getApp(), getGoogleAccount())
                .readData(readRequest)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DataReadResponse response = task.getResult();
                        DataSet caloryDataSet = response.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
                        float caloryCost = 0;
                        float realCaloryCost = 0;
                        if (!caloryDataSet.isEmpty()) {
                            // Points of 80.6 from a sensor and 20.2 from a "user_input" stream
                            // give caloryCost 81000 + 20000 = 101000 and realCaloryCost 81000. A
                            // value that cannot be read as float is left out of both sums.
                            for (DataPoint point : caloryDataSet.getDataPoints()) {
                                try {
                                    caloryCost += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat()) * 1000;
                                } catch (Exception a) {
                                }
                                String streamName = point.getOriginalDataSource().getStreamName();
                                if (!"user_input".equals(streamName)) {
                                    try {
                                        realCaloryCost += Math.round(point.getValue(Field.FIELD_CALORIES).asFloat()) * 1000;
                                    }catch (Exception a) {
                                    }
                                }
                            }
                        }
                        StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
                        // The bean carries only the total that includes user input.
                        sumStaticsBean.setCalories(caloryCost);
                        readTotalCaloryListener.onGetSteps(new Pair<>(caloryCost, realCaloryCost),
                            startTime, endTime, sumStaticsBean);
                    } else {
                        if (readTotalCaloryListener != null) {
                            readTotalCaloryListener.onError(-10006, task.getException());
                        }
                    }
                });
    }

    /**
     * Health Connect version of readCaloryData. On API 28 and above it sums getCaloriesAmount over
     * the list from combineOnlyCaloriesWithoutUserInput and passes a Pair of doubles with the
     * range and a bean. Below API 28, or with startTime at or after endTime, it returns without
     * calling the listener.
     */
    private void readCaloryData2(long startTime, long endTime) {
        if(Build.VERSION.SDK_INT < 28){
            return;
        }
    
        if (startTime >= endTime) {
            return;
        }
        Continuation continuation = new Continuation() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }
        
            @Override
            public void resumeWith(@NonNull Object o) {
                // Only a List result is used; any other object, including a failure from the
                // suspend call, ends here with no callback.
                if(o instanceof List){
                    List<HealthConnectDataBean> healthConnectDataBeans = (List<HealthConnectDataBean>) o;
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String callBackData = gson.toJson(o,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT, callBackData);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                    double caloryCost = 0;
                    double realCaloryCost = 0;
                    for (HealthConnectDataBean result : healthConnectDataBeans) {
                        caloryCost = result.getCaloriesAmount()+caloryCost;
                        realCaloryCost = caloryCost;
                    }
                
                    StepsStaticsBean sumStaticsBean = new StepsStaticsBean();
                    sumStaticsBean.setCalories((float) caloryCost);
                    if (readTotalCaloryListener != null) {
                        readTotalCaloryListener.onGetSteps(new Pair<>(caloryCost, realCaloryCost),
                            startTime, endTime, sumStaticsBean);
                    }
                }
            }
        };
        // A synchronous exception is only printed. Unlike readSegmentData2, no log entry is
        // written, and the listener is not called.
        try {
            HealthConnectManager.Companion.getInstance(EvydEnvironment.getApp()).combineOnlyCaloriesWithoutUserInput(startTime, endTime, new HCLimitErrorListener() {
                @Override
                public void requestTimes(long times) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES,"请求次数=>"+times);
                    LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                }
                
                @Override
                public void negativeDateCallback(@NonNull List<HealthConnectDataBean> datalist) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String logInfo = gson.toJson(datalist,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,logInfo);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                }
                
                @Override
                public void totalDataCallback(@NonNull List<HealthConnectDataBean> datalist) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        return;
                    }
                    try {
                        Type listType = new TypeToken<List<HealthConnectDataBean>>() {}.getType();
                        String logInfo = gson.toJson(datalist,listType);
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,logInfo);
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }catch (Exception e){
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                        logMap.put(Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT,"error=>"+e.getMessage().toString());
                        LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                    }
                }
                
                @Override
                public void allMidDataCallback(@NonNull List<HealthConnectDataBean> totalList, @NonNull List<HealthConnectDataBean> negativeList, long cost) {
                    if(HealthCommonManager.isMergeHCEventTrackingWhenRead()){
                        HealthCommonManager.hcAllMidDataLogReport("readCaloryData","combineOnlyCaloriesWithoutUserInput",totalList,negativeList,cost);
                    }
                }
    
                @Override
                public void limitCallback(@NonNull String limit) {
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put(Constants.KEY_CALL_HEALTH_CONNECT_METHOD,"readCaloryData");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_METHOD,"combineOnlyCaloriesWithoutUserInput");
                    logMap.put(Constants.KEY_HEALTH_CONNECT_INFO_RESULT,"error=>"+limit);
                    LogReportUtils.getInstance().addDefaultLog("getHCData","native",logMap,new HashMap<>());
                }
            }, continuation);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Delegates to ServiceUtil.hasRecognition and does not consult Google sign-in or Health
     * Connect.
     */
    public static boolean permissionApproved() {
        
        return ServiceUtil.hasRecognition();
    }
    
    /**
     * On API 29 and above, asks for ACTIVITY_RECOGNITION first. A grant uploads a grant_success
     * event and continues to fitSignIn, and a denial goes to permissionDied. Below API 29 the
     * permission needs no runtime request, so it goes straight to fitSignIn.
     */
    private void requestRuntimePermissions(FitActionRequestCode requestCode) {
        
        if (runningQOrLater) {
            PermissionUtils.permission(Manifest.permission.ACTIVITY_RECOGNITION)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            Map<String,Object> eventInfo = new HashMap<>();
                            eventInfo.put("current_step","grant_success");
                            EVYDHealth.uploadEvent(eventInfo);
                            fitSignIn(requestCode);
                        }
                        @Override
                        public void onDenied() {
                            permissionDied(requestCode);
                        }
                    })
                    .request();
        } else {
            fitSignIn(requestCode);
        }
    }
    
    /**
     * Maps a denied permission to CODE_USER_AUTH_FAILED on the listener for that action. When no
     * listener is set, the denial goes unreported.
     */
    private void permissionDied(FitActionRequestCode requestCode) {
        switch (requestCode) {
            case SUBSCRIBE:
                if (subscribeCallback != null) {
                    subscribeCallback.onError(EVYDHealth.ErrorCode.CODE_USER_AUTH_FAILED,
                            new RuntimeException("permission died"));
                }
                break;
            case READ_SEGMENT_DATA:
                if (readSegmentStepsListener != null) {
                    readSegmentStepsListener.onError(EVYDHealth.ErrorCode.CODE_USER_AUTH_FAILED,
                            new RuntimeException("permission died"));
                }
                break;
            case READ_TOTAL_DATA:
                if (readTotalStepsListener != null) {
                    readTotalStepsListener.onError(EVYDHealth.ErrorCode.CODE_USER_AUTH_FAILED,
                            new RuntimeException("permission died"));
                }
                break;
        }
        
    }
    
    /**
     * Opens this app's details page in system settings, where its permissions can be changed,
     * starting it from the activity ActivityUtils reports as topmost.
     */
    private void jumpToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", AppUtils.getAppPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.getTopActivity().startActivity(intent);
    }
    
    /**
     * Forwards the tag and values to EvydLog's file error log; oAuthPermissionsApproved and
     * subscribeFromGoogleFit pass an empty string and the caught exception.
     */
    private static void e2FileLog(String tag, Object... objects) {
        EvydLog.e2File(tag, objects);
    }
}
