/*
 * Finds a route over HTTP by building one GET URL per configured host and trying them in order
 * until one answers with ok == 0. Each attempt opens and closes its own HTTP client, and parses
 * the body into a RouteResult with fastjson.
 */
package brarivik.sdk.core.common;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.entity.result.RouteResult;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikRouteUtil {

	private static final Logger logger = LoggerFactory.getLogger(BrarivikRouteUtil.class);
	private static final String SPLIT_IP_1 = ",";
    private static final String SPLIT_IP_2 = ";";
    private static final String SPLIT_IP_PORT = ":";
	/**
	 * This is the port added to any host entry that has no ':' in it.
	 */
	private static int ROUTE_PORT = 2232;

	/**
	 * Returns the first result whose getOk() is 0. If none succeeds, it returns the last attempt's
	 * result, which is null when that request failed or had no body.
	 */
	public static RouteResult getRoute(BrarivikHostEnv hostEnv, BrarivikRequest req) {
		RouteResult ret = null;
		String host = hostEnv.getUrl();
		String[] urls = getSubUrl(host, req);
		for (String url : urls) {
			ret = getRouteSub(hostEnv.getTimeout(), url);
			// A null result also falls through to the next URL, after being logged as "getRoute
			// fail:null".
			if (ret != null && ret.getOk() == 0) {
				break;
			}
			logger.info("getRoute fail:{}", ret);
		}

		return ret;
	}

	/**
	 * Only the connect timeout comes from timeOut, and an IOException is logged and yields null.
	 * The response and the client are closed in finally on every path.
	 */
	private static RouteResult getRouteSub(int timeOut, String url) {
		RouteResult ret = null;
		String content = null;
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeOut).build();
		CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
		HttpGet httpget = new HttpGet(url);

		CloseableHttpResponse response = null;
		try {
			logger.info("getRoute url:" + url);
			response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				content = EntityUtils.toString(entity);
			}
			if (null != content) {
				ret = JSONObject.parseObject(content, RouteResult.class);
			}
		} catch (IOException e) {
			logger.warn("getRoute error:{}", e.getMessage());
		} finally {
			try {
				if (null != response) {
					response.close();
				}
				httpClient.close();
			} catch (IOException e) {
				logger.warn("", e);
			}
		}
		return ret;
	}

	/**
	 * The result is split on ',' and then on ';', and the ';' split replaces the comma split. For
	 * "h1,h2;h3" the pieces are "h1,h2" and "h3".
	 */
	private static String[] getSubUrl(String hostOrg, BrarivikRequest req) {
		String[] ret = null;
		if (hostOrg.contains(SPLIT_IP_1)) {
			ret = hostOrg.split(SPLIT_IP_1);
		}
		if (hostOrg.contains(SPLIT_IP_2)) {
			ret = hostOrg.split(SPLIT_IP_2);
		}
		if (ret == null) {
			ret = new String[] { hostOrg };
		}
		for (int i = 0; i < ret.length; i++) {
		    String host = ret[i];
			String url = "http://" + host + ":" + ROUTE_PORT + "?";
			if (host.contains(SPLIT_IP_PORT)) {
				url = "http://" + host + "?";
			}
			if (StringUtils.isEmpty(req.getEngine())) {
				url += "engine=ast";
			} else {
				url += "engine=" + req.getEngine();
			}
			if (!StringUtils.isEmpty(req.getLang())) {
				url += "&lang=" + req.getLang();
			} else {
				url += "&lang=cn";
			}
			ret[i] = url;
		}
		return ret;
	}

}
