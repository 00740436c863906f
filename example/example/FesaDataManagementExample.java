/*
 * Runs the upload, list, extract and remove calls of the data management service once against the
 * LOCALHOST_GSI environment, taking three XML file paths from the command line (class design,
 * deploy unit, instantiation unit). The names of the deploy unit and the server are read from the
 * instantiation unit file itself, so the IU that is listed and removed is the one just uploaded. A
 * missing argument ends the run with ArrayIndexOutOfBoundsException before or between uploads.
 */
package example;

import de.lorsazo.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import de.lorsazo.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Uploads a class design, a deploy unit and an instantiation unit, lists and extracts the IUs of its deploy unit,
 * removes the IU and clears the temporary data.
 * Arguments: class-design.xml deploy-unit.xml instantiation-unit.xml
 */
public class FesaDataManagementExample {
    public static void main(String[] args) throws Exception {
        FesaDataManagementService service =
              FesaDataManagementClient.getInstance(DbEnvironment.LOCALHOST_GSI).getDataManagementService();
        System.out.println("Server version: " + service.getVersion());

        // Each file is read whole into a String, and "example" and "x86_64" are sent as the
        // username and the architecture of the upload.
        service.insertClassDesign(Files.readString(Path.of(args[0])), "example", "x86_64");
        System.out.println("Class design " + args[0] + " uploaded");
        service.insertDeployment(Files.readString(Path.of(args[1])), "example", "x86_64");
        System.out.println("Deploy unit " + args[1] + " uploaded");
        // Instantiation units take no architecture, and this overload sends no insertion mode.
        service.insertInstantiationUnit(Files.readString(Path.of(args[2])), "example");
        System.out.println("Instantiation unit " + args[2] + " uploaded");

        // The IU file is parsed locally a second time because the insert calls return no names; if
        // either element is absent, item(0) is null and getTextContent throws
        // NullPointerException.
        Document iu = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[2]));
        String deployUnitName = iu.getElementsByTagName("deploy-unit-name").item(0).getTextContent();
        String serverName = iu.getElementsByTagName("server-name").item(0).getTextContent();
        // Lists every IU stored for that deploy unit, which can include ones uploaded on earlier
        // runs and not only the one from this run.
        for (InstantiationUnitDefinition definition : service.getInstantiationUnitDefinitions(deployUnitName)) {
            System.out.println("IU of " + deployUnitName + " on " + definition.getServerName() + ":");
            System.out.println(service.extractInstantiationUnit(definition));
        }

        // The IU is removed by its server name alone, not by its deploy unit name.
        service.removeInstantiationUnit(serverName);
        System.out.println("IU of server " + serverName + " removed");
        service.clearTemporaryData();
        System.out.println("Temporary data cleared");
    }
}
