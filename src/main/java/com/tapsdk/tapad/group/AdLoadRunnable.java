/*
 * Abstract task that loads ads for one code-bit configuration and waits up to the config timeout
 * for the result. init must be called before run. run either skips the load, adjusting the bridge
 * counters, or calls the subclass's loadAd with a listener and blocks on a one-count latch, always
 * calling bridge.a() in finally. The listener stamps the returned ads and adds them to the bridge
 * list and the pool list, and flag makes only the first callback decrement bridge.d. Instances
 * sort by descending priority.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.cr;
import com.tapsdk.tapad.f6;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.AdCodeBitConfig;
import com.tapsdk.tapad.o2;
import com.tapsdk.tapad.rk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdLoadRunnable<T extends DirichletAd<T, B>, B extends com.tapsdk.tapad.a<T, B>> implements Runnable, Comparable<AdLoadRunnable<T, B>>,
        IAdNetwork {//工作线程

    DirichletAdRequest adRequest;
    protected AdCodeBitConfig config;

    /**
     * The task holds the Context weakly; run skips loading when it has been collected.
     */
    WeakReference<Context> context;
    a<T, B>.c bridge;
    rk requestInfo;

    /**
     * Stays 9999 until init copies config.e.
     */
    public long priority = 9999;
    long requestTime;

    /**
     * flag is set by whichever listener callback comes first; it guards the single bridge.d
     * decrement and ends the wait loop. complete is set by both callbacks and in finally.
     */
    AtomicBoolean flag = new AtomicBoolean(false);
    AtomicBoolean complete = new AtomicBoolean(false);

    /**
     * A latch is created for each run on the load path, and the listener counts it down once per
     * callback.
     */
    CountDownLatch latch;
    com.tapsdk.tapad.group.ads.a<T, B> adsPool;

    //构造取出广告方法
    public abstract void loadAd(Context context, DirichletAdRequest request, IAdIpc.IAdLoadListener<T> listener);
    //日志上报
    private Map<String, Object> getLogMap() {
        // Needs config, adRequest and requestInfo from init. "delay" is measured from requestTime,
        // for example requestTime 1000 and now 1250 give 250, so it is meaningful only after run
        // sets requestTime.
        Map<String, Object> map = new HashMap<>();
        map.put("ad_type", getAdType().getName());//广告类型
        map.put("ad_request_id", requestInfo.d);//请求id
        map.put("ad_space_id", adRequest.spaceId);//外部广告位
        map.put("ad_codebit_id", config.getNetworkSpaceId());//外部网络位id
        map.put("ad_network_type", config.b.getValue());//广告网络类型
        map.put("delay", System.currentTimeMillis() - requestTime);//请求耗时
        map.put("ad_request_time", requestTime);
        map.put("bidding_type", config.a.name());//广告竞价方式
        map.put("waterfall_level", config.f);//广告瀑布流优先级
        map.put("ad_space_type", config.o.getName());//广告位类型
        // "price" is added only for WATERFALL configs.
        if (config.a == o2.WATERFALL) {//广告瀑布流价格
            map.put("price", config.e);
        }
        return map;
    }

    public AdCodeBitConfig getConfig() {
        return config;
    }

    //初始化参数
    public void init(Context context, AdCodeBitConfig config,
                     a<T, B>.c bridge, com.tapsdk.tapad.group.ads.a<T, B> adsPool, DirichletAdRequest adRequest, rk requestInfo) {
        this.config = config;
        this.context = new WeakReference<>(context);
        this.bridge = bridge;
        // Priority is copied from the same config.e that getLogMap reports as "price" for
        // waterfall configs.
        this.priority = config.e;
        this.adsPool = adsPool;
        this.adRequest = adRequest;
        this.requestInfo = requestInfo;
    }

    public Context getContext() {
        return context.get();
    }

    @Override
    public void run() {
        // Skip path: under the bridge's lock, bridge.c and bridge.b are decremented. c reaching 0
        // calls bridge.b(), and b reaching 0 with g set calls a.a(bridge.this$0). No load runs,
        // and bridge.a() is not called on this path.
        if (!bridge.a(config) || getContext() == null) {
            synchronized (this.bridge) {
                if (bridge.c.decrementAndGet() == 0) {
                    bridge.b();
                }
                if (bridge.b.decrementAndGet() == 0) {
                    if (bridge.g.get()) {
                        a.a(bridge.this$0);
                    }
                }
            }
        } else {
            latch = new CountDownLatch(1);
            //成功load之前的逻辑操作
            requestTime = System.currentTimeMillis();
            f6.a().a(requestInfo, config.getNetworkSpaceId(), config.b);
            // This increment is matched by one decrement in whichever callback fires first.
            bridge.d.addAndGet(1);
            cr.b().a(17, getLogMap());
            IAdIpc.IAdLoadListener<T> listener = new IAdIpc.IAdLoadListener<T>() {//listener回调广告结果

                @Override
                //成功后的逻辑操作
                public final void onLoadSuccess(List<T> list) {//取得广告
                    long fillTime = System.currentTimeMillis() - requestTime;
                    ArrayList<T> tempList = new ArrayList<>();
                    if (list != null) {
                        tempList.addAll(list);
                    }
                    // Runs to the larger of the returned count and getAdsCount. For example, 2 ads
                    // with count 3 stamp i=0 and i=1 and call onFill, then pass i=2 to
                    // f6.a().a(requestInfo, config, fillTime, 2); 5 ads with count 3 stamp all
                    // five.
                    for (int i = 0; i < tempList.size() || i < config.getSpaceConfig().getAdsCount(); i++) {
                        if (i < tempList.size()) {
                            T ad = tempList.get(i);
                            ad.setRequestOffset(i);
                            ad.setRequestTime(requestTime);
                            ad.setStartRequestTime(requestInfo.e);
                            ad.setFillTime(fillTime);
                            ad.setRequestId(requestInfo.d);
                            ad.setConfig(config);
                            ad.setTrackId(com.tapsdk.tapad.group.config.c.b().a_4.a.a(config, i));
                            ad.setAdSlot(adRequest);
                            ad.getListener().onFill(ad, requestInfo);
                        } else {
                            f6.a().a(requestInfo, config, fillTime, i);
                        }
                    }
                    // All returned ads are appended to both lists before the latch is released.
                    bridge.a_4.a.addAll(tempList);
                    adsPool.a.addAll(tempList);
                    config.b.getName();//广告网络类型
                    tempList.size();

                    // compareAndSet lets only one callback per run decrement bridge.d, even if
                    // both success and failure fire.
                    if (flag.compareAndSet(false, true)) {
                        synchronized (bridge) {
                            if (bridge.d.decrementAndGet() == 0) {
                                if (bridge.g.get()) {
                                    if (bridge.this$0.u.get()) {
                                        f6.a().a(bridge.this$0.c_2, bridge.this$0.l,
                                                bridge.this$0.h.getAdsCount(), bridge.this$0.h.f);
                                    }
                                }
                            }
                        }
                    }
                    Map<String, Object> map = getLogMap();
                    map.put("count", tempList.size());//获取广告数
                    cr.b().a(18, map);
                    complete.set(true);
                    // The countdown comes last, so when run wakes up, the ads are already added
                    // and complete is true.
                    latch.countDown();
                }

                //失败后的逻辑操作
                @Override
                public final void onLoadFail(int errorCode, String errorMsg) {

                    config.getNetworkSpaceId();

                    // A failure is passed on with the elapsed time and offset 0.
                    f6.a().a(requestInfo, config, System.currentTimeMillis() - requestTime, 0);//请求耗时

                    if (flag.compareAndSet(false, true)) {
                        synchronized (bridge) {

                            if (bridge.d.decrementAndGet() == 0) {

                                if (bridge.g.get()) {

                                    if (bridge.this$0.u.get()) {

                                        f6.a().a(bridge.this$0.c_2, bridge.this$0.l,
                                                bridge.this$0.h.getAdsCount(), bridge.this$0.h.f);
                                    }
                                }
                            }
                        }
                    }
                    Map<String, Object> map = getLogMap();
                    map.put("error_code", errorCode);//error_code
                    map.put("error_msg", errorMsg);//错误信息
                    cr.b().a(19, map);
                    complete.set(true);
                    latch.countDown();
                }
            };
            // The listener may fire inside loadAd or later on another thread; because the latch
            // already exists, an early countdown makes await return at once.
            loadAd(getContext(), adRequest, listener);
            long timeLeft = config.getTimeout();
            long start = System.currentTimeMillis();
            boolean interrupt = false;

            try {
                // If interrupted, the wait resumes with the remaining time; for example, a timeout
                // of 3000 interrupted at 1200 leaves 1800. A timeout returns from run, but finally
                // still runs. A timeout of 0 or less skips waiting altogether.
                while (timeLeft > 0L && !flag.get()) {
                    try {
                        if (!latch.await(timeLeft, TimeUnit.MILLISECONDS)) {//等待加载结果
                            return;
                        }
                    } catch (InterruptedException e) {
                        interrupt = true;//记录中断
                    }
                    long now = System.currentTimeMillis();
                    timeLeft -= (now - start);
                    start = now;
                }

            } finally {
                // A nonzero count means no callback has fired yet, which happens on a timeout or a
                // timeout of 0 or less.
                if(latch.getCount()!=0){
                    Objects.toString(config.b);
                    config.getNetworkSpaceId();
                    Thread.currentThread().getName();
                    cr.b().a(47, getLogMap());
                }
                Objects.toString(config.b);
                config.getNetworkSpaceId();
                // The interrupt status is restored only after the wait has finished.
                if (interrupt) {
                    Thread.currentThread().interrupt();
                }
                complete.set(true);
                // This is reached once on every load path, including timeouts.
                bridge.a();
            }
        }
    }

    @Override
    public AdNetworkType getAdNetworkType() {
        // config is null before init.
        if (config == null) {
            return AdNetworkType.AD_UNKOWN;
        }
        return config.b;
    }

    private AdType getAdType() {
        if (config == null) {
            return AdType.UNKOWN;
        }
        return config.getAdType();
    }

    @Override
    public int compareTo(AdLoadRunnable<T, B> rhs) {
        // The arguments are swapped, so a higher priority sorts first; for example, this=10 and
        // rhs=5 give Long.compare(5,10) = -1.
        return Long.compare(rhs.priority, priority);//优先级比较
    }
}
