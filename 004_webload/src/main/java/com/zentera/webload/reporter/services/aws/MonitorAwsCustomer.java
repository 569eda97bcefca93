package com.zentera.webload.reporter.services.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentera.webload.dashboard.Main;
import com.zentera.webload.reporter.database.Database;
import com.zentera.webload.reporter.services.ConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains one batch of marketplace subscription notifications from SQS per run and applies them to
 * the database.
 */
public class MonitorAwsCustomer implements Runnable {
private static final Logger log = LoggerFactory.getLogger(MonitorAwsCustomer.class);
private final ConfigService configService;
private final Database database;

public MonitorAwsCustomer(ConfigService configService, Database database) {
  this.configService = configService;
  this.database = database;
}

public MonitorAwsCustomer(ConfigService configService) {
  this.configService = configService;
  this.database = new Database(configService.getDriver(), configService.getHost(), configService.getPort(), configService.getName(),
      configService.getUser(), configService.getPassword());
}

@Override
public void run() {
  try {
    log.trace("Starting AWS customer monitoring...");
    //get configs
    String queueUrl = configService.getQueueUrl();
    log.trace("queueUrl: " + queueUrl);
    // Any missing queue URL, region or key ends the run quietly with an error log, so a scheduler
    // can keep calling it without setup.
    if (queueUrl == null || queueUrl.trim().isEmpty()) {
      log.error("Queue URL is empty or null. Exiting the method.");
      return;
    }
    String region = configService.getRegion();
    log.trace("region: " + region);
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

    // Create an SQS client with the specified region and credentials
    AmazonSQSClientBuilder sqsBuilder = AmazonSQSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds));
    AmazonSQS sqsClient = (configService.getAwsEndpoint() == null ? sqsBuilder.withRegion(region)
        : sqsBuilder.withEndpointConfiguration(new EndpointConfiguration(configService.getAwsEndpoint(), region))).build();

    // At most 10 messages per receive, and long polling waits up to 20 seconds for one to arrive.
    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10) // Adjust based on your workload
                                                                                     .withWaitTimeSeconds(20);    // Enable long polling

    // Get the messages
    List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();

    if (messages.isEmpty()) {
      log.trace("No messages from marketplace");
      return;
    }

    log.info("Received " + messages.size() + " messages from SQS");

    for (Message message : messages) {
      log.info("Processing message: " + message.getBody());

      // Handle the SQS message based on the status
      handleSqsMessage(message.getBody());

      // Delete the message afterwards
      sqsClient.deleteMessage(queueUrl, message.getReceiptHandle());
      log.info("Deleted message with receipt handle: " + message.getReceiptHandle());
    }
  } catch (Exception e) {
    log.error("MonitorAwsCustomer failed: " + e.toString(), e);
  }
}

/**
 * The body is an envelope whose "Message" field holds another JSON string with "action" and
 * "customer-identifier".
 */
public void handleSqsMessage(String messageBody) {
  try {
    ObjectMapper wrapMapper = new ObjectMapper();
    JsonNode wrapRootNode = wrapMapper.readTree(messageBody);
    String message = wrapRootNode.path("Message").asText();
    // Initialize Jackson ObjectMapper
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(message);
    // Parse "action" and "customer-identifier" from the message
    String action = rootNode.path("action").asText();
    String customerIdentifier = rootNode.path("customer-identifier").asText();

    log.info("Parsed message - Action: '" + action + "', Customer Identifier: " + customerIdentifier);

    // Determine which operation to perform based on the event type
    SubscriptionEvent eventType = SubscriptionEvent.fromStatus(action);

    // Get organization ID from the customer identifier
    Integer orgId = database.getOrgIdByCustomerIdentifier(customerIdentifier);
    log.info("Organization ID for customer identifier " + customerIdentifier + " is " + orgId);

    // Unknown customers are skipped after logging; the message is still deleted by the caller.
    if (orgId == null) {
      log.error("Organization ID not found for customer identifier: " + customerIdentifier);
      return;
    }

    // Handle the event type
    switch (eventType) {
      case SUBSCRIBE_SUCCESS:
        // Close the previous license and insert a new one for the subscription
        database.updateLicenseEndTime(orgId);
        database.insertNewLicense(orgId, configService.getLicenseDataPath());
        database.updateCustomerStatus(orgId, SubscriptionEvent.SUBSCRIBE_SUCCESS);
        log.info("Processed SUBSCRIBE_SUCCESS for orgId: " + orgId);
        break;

      case UNSUBSCRIBE_PENDING:
        // Update the license end time to mark the subscription as pending
        database.updateLicenseEndTime(orgId);
        database.updateCustomerStatus(orgId, SubscriptionEvent.UNSUBSCRIBE_PENDING);
        // Sessions are stopped after the status update, since the org can no longer log in to the
        // console.
        Main.stopAllSessionsRemote(orgId); //stop all sessions in this customer as they will no longer be able to log in to the console
        log.info("Processed UNSUBSCRIBE_PENDING for orgId: " + orgId);
        break;

      case UNSUBSCRIBE_SUCCESS:
        // Only update the customer status for unsubscribe-success
        database.updateCustomerStatus(orgId, SubscriptionEvent.UNSUBSCRIBE_SUCCESS);
        log.info("Processed UNSUBSCRIBE_SUCCESS for orgId: " + orgId);
        break;

      case SUBSCRIBE_FAIL:
        // For subscription failure, just update the customer status to reflect the failure (no license changes)
        database.updateCustomerStatus(orgId, SubscriptionEvent.SUBSCRIBE_FAIL);
        log.info("Processed SUBSCRIBE_FAIL for orgId: " + orgId);
        break;

      // Reached for INITIALIZED, which has no handling here.
      default:
        log.error("Unknown message type: " + eventType);
    }

  } catch (Exception e) {
    log.error("Error processing SQS message:", e);
  }
}

}
