package de.rendavia.mticket.model.form;

public class FormField {
}
