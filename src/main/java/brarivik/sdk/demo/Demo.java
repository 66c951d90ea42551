/*
 * A load-test entry point that starts N concurrent clients, each streaming the first audio file it
 * finds in chunks over its own session and logging the results. The main thread registers every
 * client in a shared deque before submitting its task. Each task removes its own client when it is
 * done, and main polls until the deque is empty and then shuts the pool down.
 */
package brarivik.sdk.demo;

import brarivik.sdk.BrarivikClient;
import brarivik.sdk.BrarivikListener;
import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.common.BrarivikEvent;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.utils.AudioInputUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Demo {

    private final static Logger logger = LoggerFactory.getLogger(Demo.class);
    /**
     * The poll interval in milliseconds for the wait loop in process.
     */
    private final static long WAIT_UNIT = 100;
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * The shared registry of clients still running. Its size reaching zero is the signal that ends
     * process.
     */
    private static LinkedBlockingDeque<Object> runingObj = new LinkedBlockingDeque<>();

    public static void main(String[] args) {
        // Only three arguments are required, which are host, the wav path and the client count,
        // and a fourth, delay, is optional.
        if (args.length < 3) {
            logger.error("Param: HostIp wavDir thread delay");
            System.exit(-1);
        }
        List<String> pathList = getWavList(args[1]);
        // A path that does not exist, or a folder with no matching files, ends up here.
        if (pathList.size() == 0) {
            logger.error("wav list is empty");
            System.exit(-1);
        }

        long delay = AudioInputUtil.NORMAL_DELAY;
        if (args.length > 3) {
            delay = Long.parseLong(args[3]);
        }

        try {
            process(args[0], pathList, Integer.parseInt(args[2]), delay);
        } catch (Exception e) {
            logger.error("process", e);
        }
    }

    private static void process(final String host, final List<String> wavList, final int threads, final long delay) throws InterruptedException {

        final BrarivikHostEnv hostEnv = new BrarivikHostEnv();
        final BrarivikRequest request = new BrarivikRequest();
        hostEnv.setUrl(host);
        request.setEngine("ast");
        request.setLang("cn");

        // Each iteration builds its own client, listener and trackId but uses the same hostEnv and
        // the same wav list. For example, threads=4 gives four parallel sessions.
        for (int i = 0; i < threads; i++) {
            final BrarivikClient client = new BrarivikClient(hostEnv);
            final BrarivikRequest req = buildRequest(i);
            final BrarivikListener listener = buildListener(client);
			req.setParameters("testparam1=123,testparam2=aaa");
            req.setEngine(request.getEngine());
            req.setLang(request.getLang());
            // 提交前登记，等待循环开始时所有客户端都已在队列中
            runingObj.add(client);
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // The wait loop below ends once every registered client has been removed.
                    try {
                        runClient(client, req, listener, wavList, delay);
                    } catch (IOException e) {
                        logger.warn("", e);
                    }
                    // This runs after an IOException has been caught and logged, so a client that
                    // fails that way still leaves the registry.
                    runingObj.remove(client);
                }
            });
        }

        // A thread count of 0 skips the loop, because nothing was registered.
        while (runingObj.size() > 0) {
            Thread.sleep(WAIT_UNIT);
        }
        // 已提交的任务执行完后线程池退出，程序随之结束
        threadPool.shutdown();

    }

    /**
     * Only wavList.get(0) is streamed, whatever the size of the list. The loop stops when read()
     * returns null or when sendData returns false, and endData and onStop run in either case.
     */
    private static void runClient(BrarivikClient client, BrarivikRequest req, BrarivikListener listener, List<String> wavList, long delay) throws IOException {
        boolean flag = client.createSession(req, listener);
        // The delay is narrowed to int for AudioInputUtil.
        AudioInputUtil input = new AudioInputUtil(wavList.get(0), (int) delay, client.getSessionId());
        do {
            byte[] buffer = input.read();
            if (null != buffer) {
                flag = client.sendData(buffer, 0, buffer.length);
            } else {
                break;
            }
        } while (flag);
        client.endData();
        input.onStop();
    }

    private static BrarivikRequest buildRequest(int i) {
        BrarivikRequest ret = new BrarivikRequest();
        // A UUID with its hyphens removed, which leaves 32 hex characters.
        ret.setTrackId(UUID.randomUUID().toString().replace("-", ""));
        logger.info("THREAD_{} ==> {}", i, ret.getTrackId());
        return ret;
    }

    private static BrarivikListener buildListener(final BrarivikClient client) {
        return new BrarivikListener() {

            @Override
            public void onSessionMessage(BrarivikEvent event) {
                logger.info("{} OnSessionMessage:{}", event.getSessionId(), event.getContent());
            }

            @Override
            public void onSessionClose(BrarivikEvent event) {
                logger.info("{} onSessionClose:{}", client.getSessionId(), event);
            }

            @Override
            public void onSessionError(BrarivikEvent event) {
                // The session is closed before the error is logged.
                client.closeSession();
                logger.info("{} onSessionError:{}", client.getSessionId(), event);
            }
        };
    }

    /**
     * Walks the folders recursively. Files are matched by suffix with no dot check, so a name like
     * "abcwav" is included too.
     */
    private static List<String> getWavList(String wav) {
        List<String> list = new ArrayList<String>();
        File file = new File(wav);
        if (file.isFile()) {
            list.add(file.getAbsolutePath());
        } else if (file.isDirectory()) {
            File[] subList = file.listFiles();
            for (File tmp : subList) {
                String name = tmp.getName();
                if (tmp.isFile() && (name.endsWith("wav") || name.endsWith("ogg") || name.endsWith("spx") || name.endsWith("pcm"))) {
                    list.add(tmp.getAbsolutePath());
                }
                if (tmp.isDirectory()) {
                    list.addAll(getWavList(tmp.getAbsolutePath()));
                }
            }
        }
        return list;
    }

}
