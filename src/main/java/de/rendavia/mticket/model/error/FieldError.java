package de.rendavia.mticket.model.error;

public class FieldError {
}
