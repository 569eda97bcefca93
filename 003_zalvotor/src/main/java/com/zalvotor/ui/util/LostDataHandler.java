/*
 * Requests records that a container names by RID but that are not yet held locally, and repeats
 * the requests every three seconds until all of them arrive or the selected organization changes.
 * The id supplier is queried again on each attempt, so records that arrive drop out of the next
 * round. Each request is addressed to the target of the incoming message's signal.
 */
package com.zalvotor.ui.util;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvotorApp;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class LostDataHandler {

    private static final String TAG = LostDataHandler.class.getSimpleName();

    public static <T extends DTOWithId> void handle(Organization org, Container container, Supplier<Set<String>> idSupplier,
                                                    Consumer<GetRequest> requestConsumer, PeerMessage message) {
        if (container == null) return;

        // Snapshot of the ids held now; the container's RIDs that are missing from it become the
        // fixed set to watch.
        Set<String> idSet = idSupplier.get();

        Set<String> targetRidSet = container.getDtoSet().stream()
                .filter(dto -> dto.getType() == DTOType.RID)
                .map(Object::toString)
                .filter(rid -> !idSet.contains(rid))
                .collect(Collectors.toSet());
        if (targetRidSet.isEmpty()) {
            return;
        }

        Timeline retryTimeline = new Timeline();
        // Stops once the selected organization is no longer org, if org was given; a null org
        // never stops on this check.
        Runnable fetchTask = () -> {
            if (org != null && !org.equals(ZalvotorApp.context().getOrgModule().selectedOrganizationProperty().get())) {
                retryTimeline.stop();
                return;
            }
            Set<String> currentIdSet = idSupplier.get();
            Set<String> missingRidSet = targetRidSet.stream()
                    .filter(rid -> !currentIdSet.contains(rid))
                    .collect(Collectors.toSet());
            if (missingRidSet.isEmpty()) {
                retryTimeline.stop();
                return;
            }
            missingRidSet.forEach(rid -> {
                GetRequest request = new GetRequest(0L, 3, rid, message.signal().getTarget());
                requestConsumer.accept(request);
                Log.d(TAG, String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
            });
        };

        // Runs once right away, then the indefinite Timeline repeats it on the JavaFX application
        // thread until it is stopped.
        fetchTask.run();
        retryTimeline.getKeyFrames().add(new KeyFrame(Duration.seconds(3), event -> fetchTask.run()));
        retryTimeline.setCycleCount(Timeline.INDEFINITE);
        retryTimeline.play();
    }
}
