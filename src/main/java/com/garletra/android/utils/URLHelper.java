package com.garletra.android.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLHelper {
	private static final String logTag = URLHelper.class.getSimpleName();
	
	/**
	 * Returns domain name by parsing URL, without a leading "www."
	 * @param originUrl original URL
	 * @return domain name
	 */
	public static String getDomainName(String originUrl) {
		String result = null; 
		if(originUrl!=null)
			try {
				URL url = new URL(originUrl);
				result = url.getHost();
				
				if(result.startsWith("www."))
					result = result.substring(4);
			} catch (Exception e) {
				Logger.e(logTag,"Exception ("+e.getMessage()+")");
			}
		return result;
	}

    public static String getLogoPath(String placeholderLogoUrl, String placeholderDomainName){
        if(placeholderLogoUrl!=null)
            return placeholderLogoUrl+placeholderDomainName;
        return null;
    }
	
	/**
	 * Prepares normalized URL (keeps protocol, host, port and path; drops query and fragment)
	 * @param originUrl   original URL
	 * @return normalized URL
	 */
	public static String normalizeURL(String originUrl) {
		String result = null; 
		if(originUrl!=null)
		try {
			URL urlToChange = new URL(originUrl);
			result = 		urlToChange.getProtocol()+"://"+ 
							urlToChange.getHost();
			if(urlToChange.getPort()!=-1)
			result+=		":"+ 
							urlToChange.getPort();
			if(urlToChange.getPath()!=null || 
					!urlToChange.getPath().isEmpty())
			result += 		urlToChange.getPath(); 
		} catch (MalformedURLException e) {
			Logger.e(logTag,"MalformedURLException ( "+e.getMessage()+" )");
		}
		return result;
	}
}
