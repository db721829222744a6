/*
 * Carries the records a bulk save stored, alongside a list of duplicate messages.
 */
package com.coder.designation.model;

import java.util.List;

import lombok.Data;

@Data
public class SaveDesignationResponse {
    private List<Designation> saveDesignation;
    private List<String> dublicateMessages;
}
