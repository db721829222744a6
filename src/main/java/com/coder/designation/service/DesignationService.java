/*
 * Declares the operations the controller delegates to: lookup by id or login, bulk save with
 * duplicate reporting, update, bulk delete and file import.
 */
package com.coder.designation.service;

import com.coder.designation.model.Designation;
import com.coder.designation.model.SaveDesignationResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface DesignationService {
    Designation getSingleDesignation(String designationId);

    List<Designation> fetchAllDesignation();

    List<Designation> getAllDesignationByLoginId(String loginId);

    SaveDesignationResponse saveAllDesignation(List<Designation> designationList);

    Designation update(String designationId, Designation designation);

    boolean multipalDelete(List<String> designationIds);

    /**
     * Declared to throw Exception, so callers must handle any failure; the controller maps it to
     * 500.
     */
    List<Designation> importFromExcel(MultipartFile file) throws Exception;
}
