/*
 * Reports the previous hour's usage to AWS Marketplace Metering each time it runs. It reads the
 * region and keys from ConfigService, returns early if any is blank, and builds a metering client.
 * It then loads usage records from its own Database, built from the same config, and drains them
 * in BatchMeterUsage calls. Each record's customer identifier holds "customer|product". A batch
 * holds at most 25 records of a single product, each rewritten to the bare customer part. Any
 * exception is logged and ends the run, and records not yet sent are dropped with the list.
 */
package com.zentera.webload.reporter.services.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMetering;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClientBuilder;
import com.amazonaws.services.marketplacemetering.model.BatchMeterUsageRequest;
import com.amazonaws.services.marketplacemetering.model.BatchMeterUsageResult;
import com.amazonaws.services.marketplacemetering.model.UsageRecord;
import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.services.ConfigService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportAwsUsage implements Runnable {
private static final Logger log = LoggerFactory.getLogger(ReportAwsUsage.class);
private final ConfigService configService;
private final Database database;

public ReportAwsUsage(ConfigService configService) {
  this.configService = configService;
  this.database = new Database(configService.getDriver(), configService.getHost(), configService.getPort(), configService.getName(),
      configService.getUser(), configService.getPassword());
}

@Override
public void run() {
  try {
    log.info("Starting AWS usage reporting...");

    String region = configService.getRegion();
    log.info("region: " + region);
    if (region == null || region.trim().isEmpty()) {
      log.error("region is empty or null. Exiting the method.");
      return;
    }
    String accessKey = configService.getAccessKey();
    if (accessKey == null || accessKey.trim().isEmpty()) {
      log.error("accessKey is empty or null. Exiting the method.");
      return;
    }
    String secretKey = configService.getSecretKey();
    if (secretKey == null || secretKey.trim().isEmpty()) {
      log.error("secretKey is empty or null. Exiting the method.");
      return;
    }

    // Build the credentials provider using the access key and secret key
    BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);

    // Create a Marketplace Metering client with the specified region and credentials
    AWSMarketplaceMeteringClientBuilder meteringBuilder = AWSMarketplaceMeteringClientBuilder.standard()
                                                                               .withCredentials(new AWSStaticCredentialsProvider(awsCreds));
    // With no custom endpoint the client targets the region; otherwise it uses the endpoint, with
    // the region as its signing region.
    AWSMarketplaceMetering meteringClient = (configService.getAwsEndpoint() == null ? meteringBuilder.withRegion(region)
        : meteringBuilder.withEndpointConfiguration(new EndpointConfiguration(configService.getAwsEndpoint(), region))).build();

    // Fetch usage records
    List<UsageRecord> usageRecords = database.getUsageRecordsForPreviousHour();
    log.debug("Total number of usageRecords to report: {}", usageRecords.size());
    // Each pass removes every record it sends or rejects, so the list shrinks until it is empty.
    while (!usageRecords.isEmpty()) {
      List<UsageRecord> batchUsageRecords = new ArrayList<>();
      String reportedProduct = null;
      Iterator<UsageRecord> iterator = usageRecords.iterator();
      while (iterator.hasNext()) {
        UsageRecord usageRecord = iterator.next();
        String customerIdentifierFull = usageRecord.getCustomerIdentifier();
        // The pipe is escaped because split takes a regex: "c1|p1" gives ["c1", "p1"], while "c1"
        // or "c1|" gives one part, since trailing empty strings are dropped.
        String[] parts = customerIdentifierFull.split("\\|");
        if (parts.length != 2) {
          log.error("Cannot parse customerID|productCode from {}. parts: {}", customerIdentifierFull, (Object) parts);
          // The malformed record is removed so it is not seen again; the break still lets the
          // records gathered so far be sent.
          iterator.remove();
          //do not dare to send any further.
          break;
        }
        String customerIdentifier = parts[0];
        String customerProduct = parts[1];
        if (reportedProduct == null) {
          reportedProduct = customerProduct;
          log.trace("Will report on {}", reportedProduct);
        }
        // The record is left in the list so a later pass starts with it. For products p1, p1, p2,
        // p1, the first pass sends [p1, p1] and stops at p2. The second sends [p2] and stops at
        // p1, and the third sends [p1].
        if (!reportedProduct.equals(customerProduct)) {
          log.trace("New product {} will be reported after reporting current {}", reportedProduct, customerProduct);
          break; //handle new product later, once we have no other remaining with the current product
        }

        iterator.remove();
        usageRecord.setCustomerIdentifier(customerIdentifier);
        batchUsageRecords.add(usageRecord);
        // A batch is capped at 25 records.
        if (batchUsageRecords.size() >= 25) {
          break; //batch is big enough.
        }
      }

      // The batch is empty only when the first record of a pass was malformed; the loop then
      // continues with the rest.
      if (!batchUsageRecords.isEmpty()) {
        log.trace("Found " + batchUsageRecords.size() + " usage records to report.");
        // Create BatchMeterUsageRequest
        BatchMeterUsageRequest batchMeterUsageRequest = new BatchMeterUsageRequest().withUsageRecords(batchUsageRecords)
                                                                                    .withProductCode(reportedProduct);

        // Send request to AWS Marketplace Metering
        BatchMeterUsageResult batchMeterUsageResult = meteringClient.batchMeterUsage(batchMeterUsageRequest);
        batchMeterUsageResult.getResults();
        log.info("Successfully reported usage. batchMeterUsageResult: {}", batchMeterUsageResult.getResults());
      } else {
        log.trace("No more usage to report");
      }
    }
  } catch (Exception e) {
    log.error("ReportAwsUsage failed: " + e.toString(), e);
  }
}
}
