/*
 * Exposes a /shutdown endpoint that stops the local dashboard server through either GET or POST.
 * Both handlers run the same checks in order: they refuse with 403 if an X-Grafana-Org-Id header
 * is present, then refuse with 403 unless the caller's address is loopback. Only then do they call
 * Main.stopLocal and answer 202 Accepted. Each refusal is a DashboardException carrying FORBIDDEN.
 */
package com.zentera.webload.dashboard.service;

import com.zentera.webload.dashboard.Main;
import com.zentera.webload.dashboard.exception.DashboardException;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.grizzly.http.server.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PermitAll
@Path("/shutdown")
public class ShutdownService {
	private static Logger log = LoggerFactory.getLogger(ShutdownService.class);

	@GET
	@ApiOperation(value = "Send shutdown signal", hidden = true)
	public Response shutdown(
			@ApiParam(required = false, hidden = true) @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader,
			@Context Request request) {
		log.warn("got GET /shutdown request");
		// The header check runs before the address check, so a request from this machine that
		// carries the header is still refused.
		if (orgIdHeader != null) {
			log.error(
					"Got /shutdown request with X-Grafana-Org-Id, meaning it might have come from saas/grafana - not allowed to shutdown.");
			throw new DashboardException("Cannot shutdown with org-id", Response.Status.FORBIDDEN);
		}
		refuseUnlessLocal(request);
		Main.stopLocal();
		return Response.accepted().build();
	}

	/**
	 * Mirrors the GET handler step for step.
	 */
	@POST
	@ApiOperation(value = "Send shutdown signal", hidden = true)
	public Response post_shutdown(
			@ApiParam(required = false, hidden = true) @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader,
			@Context Request request) {
		log.info("got GET /shutdown request");
		if (orgIdHeader != null) {
			log.error(
					"Got /shutdown request with X-Grafana-Org-Id, meaning it might have come from saas/grafana - not allowed to shutdown.");
			throw new DashboardException("Cannot shutdown with org-id", Response.Status.FORBIDDEN);
		}
		refuseUnlessLocal(request);
		Main.stopLocal();
		return Response.accepted().build();
	}

	/** The stop command posts from this machine; a request from another one may not stop the server. */
	private static void refuseUnlessLocal(Request request) {
		try {
			if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
				throw new DashboardException("Cannot shutdown from another host", Response.Status.FORBIDDEN);
			}
		} catch (UnknownHostException e) {
			// An address that cannot be resolved is treated like a remote one and refused.
			throw new DashboardException("Cannot shutdown from another host", Response.Status.FORBIDDEN);
		}
	}
}
