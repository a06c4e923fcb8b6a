/*
 * Identifies one pending web request by a calledId string and derives a 16-bit code from it for
 * matching activity results; subclasses decide how success and error are delivered.
 */
package egnc.moh.base.web.executor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 和Activity配合使用进行页面间传递信息。
 * 第一次创建的时候可以通过 {@link #CallbackContext(String)} 来初始化，其中calledId 允许为null
 */
public abstract class CallbackContext {

    private int idCode = Integer.MIN_VALUE;

    /**
     * 该id仅仅在内存中使用，因此直接用monotonic-clock作为后缀
     */
    private static long TIMESTAMPS = SystemClock.elapsedRealtimeNanos();


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    private String action;
    private String mCalledId;

    /**
     * 构造器
     *
     * @param calledId 对应某次Activity传递给WebView的标识，如果没有请传入null
     */
    public CallbackContext(String calledId) {


        if (TextUtils.isEmpty(calledId)) {

            // Generated ids are a UUID, a dash and the counter, which starts at
            // elapsedRealtimeNanos when the class loads and goes up by one per generated id.
            this.mCalledId = String.format("%s-%d", UUID.randomUUID().toString(), TIMESTAMPS++);
        } else {
            this.mCalledId = calledId;
        }

    }

    /**
     * 返回本次监听的id
     */
    public String getCalledId() {

        return mCalledId;
    }

    /**
     * 生成一个ID，方便系统匹配请求码以及找到对应的执行器。
     */
    public int getIdCode() {

        // Integer.MIN_VALUE marks "not yet computed"; the MD5 of the UTF-8 calledId is reduced to
        // its low 32 bits, passed through Math.abs and cached.
        if (idCode == Integer.MIN_VALUE) {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("md5");
            } catch (NoSuchAlgorithmException e) {
                Log.e("CallbackContext", "ERROR", e);
            }
            byte[] digest = messageDigest.digest(mCalledId.getBytes(StandardCharsets.UTF_8));

            this.idCode = Math.abs(new BigInteger(1, digest).intValue());//负数带来不便
        }
        Log.d("CallbackContext", "Generated idCode:" + idCode);
        // Only the low 16 bits are returned, 0 to 65535: a cached 74565 (0x12345) gives 9029
        // (0x2345), so distinct calledIds can share a code.
        return idCode & 0xFFFF;//运算限定在65535
    }

    /**
     * 返回操作成功的消息
     *
     * @param obj
     */
    public abstract void success(Object obj);

    /**
     * 返回操作失败的消息
     *
     * @param obj
     */
    public abstract void error(Object obj);


}
