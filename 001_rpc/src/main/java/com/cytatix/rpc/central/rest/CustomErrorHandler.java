/*
 * Maps the error path to the single-page app's entry page, so a browser route with no matching
 * handler still loads the UI.
 */
package com.cytatix.rpc.central.rest;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Class to handle errors which is generated when no resource in REST equivalent,
 * the actual front end URL is being called. In these cases, we want to forward to index.html
 * which loads the angular part of the app.
 */
@Controller
public class CustomErrorHandler implements ErrorController {

	/**
	 * If this is called and is not a known REST call, then we want to forward to
	 * index.html to load the angular UI
	 * 
	 * @return Forward to index.html
	 */
    @RequestMapping("/error")
    public String error(HttpServletRequest request) {
        // The returned string is treated as a view name, so every request routed to /error gets
        // the same page, whatever its original path or status.
        return "index.html";
    }

}
