/*
 * Serves the /license endpoints. They report which license kinds the server has, read, create or
 * delete a license row for each organization through the database provider, and link an
 * organization to an AWS Marketplace customer. Most endpoints pick the organization the same way:
 * the org-id request header wins when present, and otherwise the query or path id is used.
 * Configuration decides which branch runs. trackUsage switches between usage info from the
 * database and the local license check. The access key, secret key, region and optional endpoint
 * feed the metering client. resolveCustomer stores a new customer under the INITIALIZED event
 * name, which getFullLicenseInfoById reports as still waiting for the subscription.
 */
package com.zentera.webload.dashboard.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMetering;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClientBuilder;
import com.amazonaws.services.marketplacemetering.model.ResolveCustomerRequest;
import com.amazonaws.services.marketplacemetering.model.ResolveCustomerResult;
import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.reporter.model.usage.UsageInfo;
import com.zentera.webload.reporter.services.ConfigService;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.aws.SubscriptionEvent;
import com.zentera.webload.reporter.services.exceptions.LicenseException;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Every endpoint requires the USER or ADMIN role, and none of them treats the two roles
 * differently.
 */
@RolesAllowed({"USER", "ADMIN"})

@Path("/license")
/**
 * This class handles the main licensing queries.
 */
public class LicenseService {
    private static final Logger log = LoggerFactory.getLogger(LicenseService.class);

    // Supplies the license checks, the usage-tracking switch, the data root and the AWS settings;
    // every endpoint reads it again on each call instead of caching values.
    @Inject
    private ConfigService configService;

    // Injected by the container; setDatabaseServiceProvider further down can also replace it.
    @Inject
    private DatabaseServiceProvider databaseServiceProvider;

    public LicenseService() {
        log.trace("LicenseService constructor called");
    }

    // Builds the JSON by joining strings rather than from a map: a wave license with usage
    // tracking off yields {"wave":true, "saas":false}. checkDashboardReadLicense runs first, so
    // its outcome comes before any status is reported.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get wave license exsitanceresource list",
        tags = "license", hidden = true)
    public String getLicenses() {
        log.trace("getLicenses method called");
        configService.checkDashboardReadLicense();
        log.trace("checking licenses. cloud status: " + configService.hasWaveExecutionLicense().toString());
        return "{\"wave\":" + configService.hasWaveExecutionLicense().toString() + ", \"saas\":"
                + new Boolean(configService.trackUsage()).toString() + "}";
    }

    // Returns the stored usage row for an organization while usage tracking is on. With tracking
    // off it returns null, which JAX-RS sends as an empty 204 response rather than a 404.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get saas customer info by customer Id",
        notes = "Get saas customer info by customer Id", tags = "license", hidden = true)
    @ApiResponses(value = {
        @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "saas info found and returned"),
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "not found")})
    @Path("{id}")
    public UsageInfo getSAASInfoById(@ApiParam(value = "Id of the customer usage to get",
            required = true) @PathParam("id") int custId,
            @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) throws SQLException {
        log.trace("getSAASInfoById method called with custId: {}, orgIdHeader: {}", custId, orgIdHeader);
        // The header value takes precedence over the path id, so a request to /license/5 carrying
        // header value 3 loads org 3.
        if (configService.trackUsage()) {
            // try and check if we have a header for orgIdHeader
            int orgId = (orgIdHeader == null) ? custId : orgIdHeader;

            log.trace("saas enabled and loading saas usage info for customer " + orgId);
            UsageInfo usage = databaseServiceProvider.getDatabase().getUsageInfo(orgId);
            if (usage == null) {
                // A missing row becomes a 404 whose body names the id actually used, which may be
                // the header's rather than the path's.
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                        .entity("usage info not found by id:" + orgId).build());
            }
            return usage;
        }
        log.debug("saas is disabled on the server. not checking saas usage");
        return null;
    }


    // Returns the string from checkLocalLicense unchanged as the JSON body; a LicenseException is
    // wrapped in DashboardException with its text in the message.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get webload license info",
        notes = "Get webload license info", tags = "license", hidden = true)
    @ApiResponses(value = {
        @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "saas info found and returned"),
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "not found")})
    @Path("/local")
    public String getLocalLicense() {
        log.trace("getLocalLicense method called");
        log.trace("checking local license data");
        try {
            String res = configService.checkLocalLicense();
            log.trace("checking local license data. data: " + res);
            return res;
        } catch (LicenseException e) {
            throw new DashboardException("License error: " + e, e);
        }
    }

    // Creates an evaluation license row for the chosen org. Success needs createEvaluationLicense
    // to return true; a false return and an SQLException both give a bare 500 with no body.
    @POST
    @Path("/addeval")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "add a new evaluation license", notes = "add new evaluation license", tags = "license",
            hidden = true)
    public Response addEvaluationLicenseGenerator(@ApiParam(value = "new org id", required = true)
                                                             @QueryParam("orgid") int orgIdQuery,
                                                  @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) {
        log.trace("addEvaluationLicenseGenerator method called with orgIdQuery: {}, orgIdHeader: {}", orgIdQuery, orgIdHeader);
        // try and check if we have a header for orgId
        int orgId = (orgIdHeader == null) ? orgIdQuery : orgIdHeader;

        boolean ret = true;
        try {
            ret = databaseServiceProvider.getDatabase().createEvaluationLicense(orgId);
        } catch (SQLException e) {
            ret = false;
        }

        if (ret) {
            return Response.ok(Collections.singletonMap("message", "Evaluation license for org "+orgId+" was created")).build();
        }
        return Response.serverError().build();
    }

    // Deletes the org's license row, then its lg mapping file under the data root. The file step
    // runs only after deleteLicense returns true, and a missing or undeletable file is only
    // logged, so the response is still 200 in those cases.
    @DELETE
    @Path("/delorg")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "del org data license and lg mappings", notes = "del org data license and lg mappings", tags = "license",
            hidden = true)
    public Response removeOrgDashboardData(@ApiParam(value = "org id", required = false)
                                                                        @QueryParam("orgid") int orgIdQuery,
                                           @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) {
        log.trace("removeOrgDashboardData method called with orgIdQuery: {}, orgIdHeader: {}", orgIdQuery, orgIdHeader);
        // try and get orgId
        int orgId = (orgIdHeader == null) ? orgIdQuery : orgIdHeader;

        boolean ret = true;
        try {
            ret = databaseServiceProvider.getDatabase().deleteLicense(orgId);
        } catch (SQLException e) {
            ret = false;
        }

        if (ret) {
            // Org 1 keeps the unsuffixed name and other orgs get the id appended: org 1 maps to
            // lg_mapping.json, org 7 to lg_mapping7.json.
            String lgMappingFileName = "lg_mapping" + ((orgId == 1) ? "" : orgId) + ".json";
            java.nio.file.Path locationsFile = Paths.get(configService.getDataRoot().getAbsolutePath(), lgMappingFileName);

            // check if locationsFile exists
            if (!Files.exists(locationsFile)) {
                log.info("mapping file " + locationsFile.toString() + " doesn't exists");
            } else {
                log.info("about to delete mapping file " + locationsFile.toString());
                // A failed delete is logged as a warning and leaves the response unchanged, since
                // the license row is already removed by this point.
                try {
                    Files.delete(locationsFile);
                } catch (IOException e) {
                    log.warn("failed to delete lg mapping locations file. error: " + e.toString());
                }
            }

            return Response.ok(Collections.singletonMap("message", "license for org " + orgId + " was deleted")).build();
        }
        return Response.serverError().build();
    }


    // Replaces the injected provider so the service can be built and called without the container.
    public void setDatabaseServiceProvider(DatabaseServiceProvider databaseServiceProvider) {
        this.databaseServiceProvider = databaseServiceProvider;
    }

    // Links an org to a marketplace customer. It normalizes the registration token, resolves it to
    // an account id, customer identifier and product code, then inserts a customer row unless one
    // exists. A repeat for the same customer returns 200 with an ALREADY message, and a different
    // customer for the same org returns 409. Any exception, including the DashboardException
    // thrown for missing configuration, is caught and becomes a 500 carrying the exception
    // message.
    @POST
    @Path("/resolve-customer")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Resolve customer for AWS Marketplace Metering", tags = "license", hidden = true)
    public Response resolveCustomer(@FormParam("x-amzn-marketplace-token") String marketplaceToken,
                                    @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader,
                                    @QueryParam("orgid") int orgIdQuery) {
        log.trace("resolveCustomer method called with marketplaceToken: {}, orgIdHeader: {}, orgIdQuery: {}", marketplaceToken, orgIdHeader, orgIdQuery);
        // The MDC keys tag every log line of this request with the service and org; the finally
        // block removes them so a pooled thread does not carry them into its next request.
        MDC.put("service", "resolve-customer");

        int orgId = (orgIdHeader == null) ? orgIdQuery : orgIdHeader;
        MDC.put("orgId", String.valueOf(orgId));

        try {
            log.debug("resolve-customer marketplaceToken:{}, orgId{}, ", marketplaceToken, orgId);

            // Spaces (plain or encoded as %20) in the token stand for + signs.

            if (marketplaceToken != null && marketplaceToken.contains(" ")) {
                // Form decoding turns a literal + into a space, so putting + back recovers the
                // token: 'ab c' becomes 'ab+c'.
                marketplaceToken = marketplaceToken.replace(" ", "+");
                log.debug("Token contains spaces, replaced them with + sign. {}", marketplaceToken);
            }
            if (marketplaceToken != null && marketplaceToken.contains("%20")) {
                marketplaceToken = marketplaceToken.replace("%20", "+");
                log.debug("Token contains encoded spaces %20, replaced them with + sign. {}", marketplaceToken);
            }

            // This check comes after the replacements, which guard against null on their own; a
            // null or empty token ends the request with a 400.
            if (marketplaceToken == null || marketplaceToken.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Missing x-amzn-marketplace-token header").build();
            }

            String customerAWSAccountId;
            String customerIdentifier;
            String productCode;

            // A token equal to test in any letter case skips the credentials and the service call
            // and assigns fixed identifiers, so the database steps below run without AWS
            // configuration.
            if (marketplaceToken.equalsIgnoreCase("test")) {
                customerAWSAccountId = "TEST_AWS_ID";
                customerIdentifier = "TEST_AWS_ID";
                productCode = "TEST_AWS_PRODUCT";
            } else {

                // Access key and secret key come from configService
                String accessKey = configService.getAccessKey();
                String secretKey = configService.getSecretKey();
                // Missing or blank settings throw DashboardException, which the outer catch turns
                // into a 500 whose body carries the exception message.
                if (accessKey == null || accessKey.trim().isEmpty()) {
                    log.warn("AWS credentials are not properly configured - not in an AWS marketplace. Missing accessKey");
                    throw new DashboardException("Internal error. missing ket");
                }
                if (secretKey == null || secretKey.trim().isEmpty()) {
                    log.warn("AWS credentials are not properly configured - not in an AWS marketplace. Missing secretKey");
                    throw new DashboardException("Internal error. Missing secret");
                }

                // AWS region comes from configService
                String region = configService.getRegion();
                if (region == null || region.trim().isEmpty()) {
                    log.warn("AWS region is not properly configured ");
                    throw new DashboardException("Internal error. Missing region");
                }

                // Create credentials using the access and secret keys
                BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);

                // Create AWS Marketplace Metering client
                AWSMarketplaceMeteringClientBuilder meteringBuilder = AWSMarketplaceMeteringClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(awsCreds));
                // With no configured endpoint the builder derives the service endpoint from the
                // region; otherwise it targets the given endpoint and uses the region as the
                // signing region.
                AWSMarketplaceMetering marketplaceMeteringClient = (configService.getAwsEndpoint() == null
                        ? meteringBuilder.withRegion(region)
                        : meteringBuilder.withEndpointConfiguration(new EndpointConfiguration(configService.getAwsEndpoint(), region)))
                        .build();

                // Resolve the customer
                ResolveCustomerRequest request = new ResolveCustomerRequest()
                        .withRegistrationToken(marketplaceToken);
                // A new client is built on every call; a token the service rejects makes
                // resolveCustomer throw, which ends in the generic 500.
                ResolveCustomerResult response = marketplaceMeteringClient.resolveCustomer(request);

                customerAWSAccountId = response.getCustomerAWSAccountId();
                customerIdentifier = response.getCustomerIdentifier();
                productCode = response.getProductCode();
            }

            log.info("ResolveCustomer for OrgID {} Customer AWS Account ID: {}, Customer Identifier: {}, Product Code: {}", orgId, customerAWSAccountId, customerIdentifier, productCode);

            // Check if a customer record already exists
            String existingCustomerIdentifier = databaseServiceProvider.getDatabase().getCustomerIdentifierByOrgId(orgId);

            // The stored identifier for this org is checked before any insert: a matching
            // identifier returns 200 without writing, and a different one returns 409.
            if (existingCustomerIdentifier != null) {
                if (existingCustomerIdentifier.equals(customerIdentifier)) {
                    log.info("Customer already resolved. OrgId {}, customerIdentifier {}", orgId, customerIdentifier);
                    return Response.ok(Collections.singletonMap("message", "Member ALREADY related Amazon account " + customerAWSAccountId)).build();

                } else {
                    log.error("Customer record already exists for different customerIdentifier: existing {}, new {} ", existingCustomerIdentifier, customerIdentifier);
                    return Response.status(Response.Status.CONFLICT).entity("Customer record already exists").build();
                }
            }

            // Insert the customer info into the database
            int rowsInserted = databaseServiceProvider.getDatabase().insertCustomer(orgId, customerAWSAccountId, customerIdentifier, productCode, SubscriptionEvent.INITIALIZED.getEventName());

            log.debug("Rows inserted: " + rowsInserted);
            // The new row carries the INITIALIZED event name, so the full-info endpoint shows the
            // org as waiting for the subscription until that status changes.
            return Response.ok(Collections.singletonMap("message", "Member related Amazon account " + customerAWSAccountId)).build();

        } catch (Exception e) {
            log.error("Error resolving customer", e);
            return Response.serverError().entity("Error resolving customer:" + e.getMessage()).build();
        }
        finally{
            MDC.remove("service");
            MDC.remove("orgId");
        }
    }

	// Collects the wave and saas flags into one map, plus either the org's usage row (saas on) or
	// the parsed local license (saas off). With saas on and an empty usage row, marketplace orgs
	// get a message derived from their subscription status, while other orgs get a no-license
	// message. Most of these cases return early; only SUBSCRIBE_SUCCESS or a non-empty row goes on
	// to the getMaxvu check.
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get full license info",
			notes = "Get all license details by customer Id", tags = "license", hidden = true)
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "saas info found and returned"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "not found")})
	@Path("/full")
	public Map getFullLicenseInfoById(@ApiParam(value = "org id for the session, only used if X-Grafana-Org-Id header is missing",
            required = false) @QueryParam("orgid") int orgIdQuery,
              @HeaderParam("X-Grafana-Org-Id") Integer orgIdHeader) throws SQLException {
		// try and check if we have a header for orgIdHeader
		int custId = orgIdQuery;
		// The header takes precedence over the query id; the int orgid is 0 when the query omits
		// it.
		if (orgIdHeader != null) {
			custId = orgIdHeader;
		}

		MDC.put("service", "license");
		MDC.put("orgId", String.valueOf(custId));

		log.trace("getFullLicenseInfoById method called with custId: {}, orgIdHeader: {}", custId, orgIdHeader);
		Map retVal = new HashMap<>();
		configService.checkDashboardReadLicense();
		log.trace("checking licenses. cloud status: "+ configService.hasWaveExecutionLicense().toString());
		retVal.put("wave", configService.hasWaveExecutionLicense());
		retVal.put("saas", configService.trackUsage());

		// if saas is enabled, getting usage info
		if (configService.trackUsage()) {
			// Marketplace mode needs only both keys to be non-null here, so blank values still
			// count as present.
			boolean isAwsMarketPlace = ((configService.getAccessKey() != null) && (configService.getSecretKey() != null));
			UsageInfo usage = databaseServiceProvider.getDatabase().getUsageInfo(custId);
			// A null result is treated as an error, while an empty row is the normal no-license
			// case handled next.
			if (usage == null) {
				throw new DashboardException("Unexpected result - null UsageInfo");
			}
			retVal.put("info", usage);

			if (usage.isEmpty()) {
				if (!isAwsMarketPlace) {
					// No license for customer not in marketplace
					retVal.put("message", "No license details for customer (orgId:"+custId+")");
					return retVal;
				}
				else {
					// Get customer status
					String awsStatus = databaseServiceProvider.getDatabase().getMarketplaceStatusByOrgId(custId);
					// An org with no stored marketplace status gets account-setup instructions
					// instead of an error.
					if (awsStatus == null) {
						retVal.put("message", "Marketplace Account not found. Log in to Amazon marketplace,Subscribe to WebLOAD and click 'Set up your account'.");
						return retVal;
					}

					// Convert awsStatus string to SubscriptionEvent
					SubscriptionEvent subscriptionStatus = SubscriptionEvent.fromStatus(awsStatus);

					// Only SUBSCRIBE_SUCCESS continues to the getMaxvu check; every other listed
					// status returns a message, and any other value throws DashboardException.
					switch (subscriptionStatus) {
						case INITIALIZED:
							retVal.put("message", "Waiting for Amazon subscription. This can take a few minutes...");
							return retVal;
						case SUBSCRIBE_SUCCESS:
							break;
						case SUBSCRIBE_FAIL:
							retVal.put("message", "Amazon Subscription failed - please contact support@vendor.example");
							return retVal;
						case UNSUBSCRIBE_PENDING:
							retVal.put("message", "Amazon Subscription is terminating");
							return retVal;
						case UNSUBSCRIBE_SUCCESS:
							retVal.put("message", "Amazon Subscription is terminated. To use WebLOAD, subscribed again and click 'Set up your account");
							return retVal;
						default:
							log.error("Unexpected Amazon Subscription status: " + awsStatus);
							throw new DashboardException("Unexpected Amazon Subscription status: " + awsStatus);
					}
				}
			}

			// A limit of zero or less adds the No active license message, but the usage info stays
			// in the map.
			if (usage.getMaxvu() <= 0.0) {
				retVal.put("message", "No active license");
			}
		} else {
			log.trace("saas is disabled on the server, local-license");
			String localLicense;
			try {
				// The local license string is parsed as JSON so the map nests it as an object
				// rather than a quoted string; a string that does not parse throws
				// DashboardException.
				localLicense = configService.checkLocalLicense();
			} catch (LicenseException e) {
				throw new DashboardException(e.getMessage(), e);
			}
			try {
				retVal.put("local", new JSONParser().parse(localLicense));
			} catch (ParseException e) {
				log.error("Cannot parse local license. " + localLicense, e);
				throw new DashboardException("Cannot parse local license. ", e);
			}
		}

		return retVal;
	}
}
