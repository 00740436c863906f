package de.lorsazo.aco.sv.data.service.configdb.fesa.exception;

/**
 * Signals that an operation on the data management database failed.
 */
public class DatabaseOperationException extends Exception {
}
