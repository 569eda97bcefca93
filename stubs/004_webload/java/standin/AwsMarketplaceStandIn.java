// Stand-in for the AWS Marketplace Metering service and the SQS queue of marketplace subscription
// notifications (JSON protocols, one local endpoint for both). Metering refuses every customer
// resolution, as a billing service does for a buyer that has not paid, and accepts and records the
// usage reports. The queue holds only what the owner of this object puts in it with send().
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Start: AwsMarketplaceStandIn [port] (default 8098, loopback); point the server's aws.endpoint at it.
 */
public final class AwsMarketplaceStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final List<String> queue = new ArrayList<>();
    private final Map<String, String> inFlight = new LinkedHashMap<>();
    private final List<JsonNode> usageRecords = new ArrayList<>();

    public AwsMarketplaceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "aws-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a message in the queue. */
    public synchronized void send(String body) {
        queue.add(body);
        notifyAll();
    }

    /** The usage records reported so far. */
    public synchronized List<JsonNode> usageRecords() {
        return new ArrayList<>(usageRecords);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Requests are not checked for an AWS signature or a QueueUrl, both of which the real
        // services require.
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        ObjectNode response = JSON.createObjectNode();
        int status = 200;
        try {
            switch (target) {
                case "AWSMPMeteringService.ResolveCustomer":
                    status = 400;
                    response.put("__type", "InvalidTokenException");
                    response.put("message", "Registration token is not valid: no marketplace customer has subscribed here");
                    break;
                case "AWSMPMeteringService.BatchMeterUsage":
                    ArrayNode results = response.putArray("Results");
                    // Every record is answered Success, whereas the real Metering service can also
                    // answer CustomerNotSubscribed or DuplicateRecord for each record.
                    for (JsonNode record : request.path("UsageRecords")) {
                        synchronized (this) {
                            usageRecords.add(record);
                        }
                        results.addObject().put("MeteringRecordId", UUID.randomUUID().toString()).put("Status", "Success")
                                .set("UsageRecord", record);
                    }
                    response.putArray("UnprocessedRecords");
                    break;
                case "AmazonSQS.ReceiveMessage":
                    // MaxNumberOfMessages and WaitTimeSeconds are taken unchecked, whereas real
                    // SQS rejects values above 10 and 20.
                    receive(request.path("MaxNumberOfMessages").asInt(1), request.path("WaitTimeSeconds").asInt(0), response);
                    break;
                case "AmazonSQS.DeleteMessage":
                    synchronized (this) {
                        // An unknown receipt handle is silently ignored here, whereas real SQS
                        // answers ReceiptHandleIsInvalid.
                        inFlight.remove(request.path("ReceiptHandle").asText());
                    }
                    break;
                default:
                    status = 400;
                    response.put("__type", "UnknownOperationException");
                    response.put("message", "Not served by this stand-in: " + target);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = JSON.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Long polling: waits up to waitSeconds for a message. */
    private synchronized void receive(int max, int waitSeconds, ObjectNode response) throws InterruptedException {
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        while (queue.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (queue.isEmpty()) {
            return;
        }
        ArrayNode messages = response.putArray("Messages");
        for (Iterator<String> it = queue.iterator(); it.hasNext() && messages.size() < max; ) {
            String body = it.next();
            it.remove();
            String handle = UUID.randomUUID().toString();
            // A message taken from the queue is never put back, unlike SQS, which makes an
            // undeleted message visible again after its visibility timeout.
            inFlight.put(handle, body);
            messages.addObject().put("MessageId", UUID.randomUUID().toString()).put("ReceiptHandle", handle)
                    .put("MD5OfBody", md5(body)).put("Body", body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new AwsMarketplaceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
    }
}
