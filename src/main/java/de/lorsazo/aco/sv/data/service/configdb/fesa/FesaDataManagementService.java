package de.lorsazo.aco.sv.data.service.configdb.fesa;

import de.lorsazo.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;
import de.lorsazo.aco.sv.data.service.configdb.fesa.exception.DatabaseOperationException;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface FesaDataManagementService {
    /**
     * Inserts class design.
     *
     * @param classDesign Class Design Content in XML string format
     * @param username user who has done this insertion
     * @param architecture for which architecture
     */
    void insertClassDesign(final String classDesign, final String username, final String architecture);

    /**
     * Inserts a list of class designs.
     *
     * @param xml list of class designs in XML format
     * @param username user who has done this insertion
     * @param architecture for which architecture
     */
    void insertClassDesignAsABunch(final List<String> xml, final String username, final String architecture);

    void insertDeployment(final String xmlDeployementUnit, String username, String architecture);

    /**
     * Insert Instantiation unit
     *
     * @param xml Instantiation Unit XML document
     * @param username user who uploaded the IU
     */
    void insertInstantiationUnit(final String xml, final String username);

    /**
     * Inserts an Instantiation unit to the DB
     *
     * @param xml Instantiation Unit XML document
     * @param username user who uploaded the data
     * @param mode DataInsertionMode
     */
    void insertInstantiationUnit(final String xml, final String username, final String mode);

    List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(final String deployUnitName);

    /**
     * Extract one instantiation unit
     *
     * @param iuDef instantiation unit definition
     */
    String extractInstantiationUnit(InstantiationUnitDefinition iuDef);

    /**
     * Extract an instantiation unit from the DB
     *
     * @param deployUnitName deploy unit name
     * @param serverName server name
     * @return Instantiation Unit in XML format
     */
    String extractInstantiationUnit(final String deployUnitName, final String serverName);

    /**
     * The method removes an Instantiation Unit for a given server
     *
     * @param serverName server name
     */
    void removeInstantiationUnit(final String serverName) throws DatabaseOperationException;

    /**
     * Clears the temporary data on the server
     */
    void clearTemporaryData();

    String getVersion();

    /**
     * Sets a base URL to the REST service
     *
     * @param url base url
     */
    void setBaseUrl(String url);

    String getBaseUrl();
}
