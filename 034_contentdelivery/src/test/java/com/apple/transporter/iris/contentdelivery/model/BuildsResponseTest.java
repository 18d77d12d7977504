package com.apple.transporter.iris.contentdelivery.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.apple.transporter.iris.invoker.ApiClient;

import org.junit.jupiter.api.Test;

class BuildsResponseTest {

    @Test
    void includedResourcesAreToldApartByTypeAndUnknownStatesStillRead() throws Exception {
        String json = """
                {"data": [{"type": "builds", "id": "b1", "attributes": {"version": "42", "processingState": "VALID"}}],
                 "included": [{"type": "apps", "id": "a1"},
                              {"type": "buildDeliveryFiles", "id": "f1",
                               "attributes": {"assetType": "ASSET", "assetDeliveryState": {"state": "NEW_SERVER_STATE"}}}]}
                """;

        BuildsResponse response = new ApiClient().getObjectMapper().readValue(json, BuildsResponse.class);

        assertEquals(BuildProcessingState.VALID, response.getData().get(0).getAttributes().getProcessingState());
        assertInstanceOf(App.class, response.getIncluded().get(0).getActualInstance());
        BuildDeliveryFile file = response.getIncluded().get(1).getBuildDeliveryFile();
        assertEquals("f1", file.getId());
        assertEquals(MediaAssetState.StateEnum.UNKNOWN_DEFAULT_OPEN_API, file.getAttributes().getAssetDeliveryState().getState());
    }
}
