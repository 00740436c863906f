/*
 * Checks two ways of getting the service: the static getInstance factory, which gives one client
 * per environment and refuses null, and a Spring context that scans the fesa package and must
 * resolve the FesaDataManagementService interface to FesaDataManagementServiceImpl.
 */
package de.lorsazo.aco.sv.data.service.configdb.fesa.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lorsazo.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class FesaDataManagementClientTest {
    @Test
    void getInstanceReadsTheEnvironmentsUrlOnceAndRefusesNull() {
        FesaDataManagementClient client = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI);

        assertEquals("http://localhost:8080", client.getDataManagementService().getBaseUrl());
        // A second call for the same environment must return the very same client object.
        assertSame(client, FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI));
        assertThrows(IllegalArgumentException.class, () -> FesaDataManagementClient.getInstance(null));
    }

    @Test
    void springContextHandsOutTheImplementation() {
        // Scanning the whole fesa package is what finds the implementation, and try-with-resources
        // closes the context afterwards.
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext("de.lorsazo.aco.sv.data.service.configdb.fesa")) {
            assertInstanceOf(FesaDataManagementServiceImpl.class, context.getBean(FesaDataManagementService.class));
        }
    }
}
