/*
 * Exposes REST endpoints under /designation_service that hand every operation to
 * DesignationService and turn its results into HTTP responses. Ids and login ids contain slashes,
 * so they arrive as three path segments (prefix, year, code) and are joined back with "/" before
 * the service sees them; segments X, Y and Z become X/Y/Z. A NoSuchElementException from the
 * service becomes a 404: the single-record and update endpoints return its message as the body,
 * while the list endpoints return no body. Save and delete return whatever the service produces,
 * and import turns any exception into a 500.
 */
package com.coder.designation.controller;

import com.coder.designation.model.Designation;
import com.coder.designation.model.SaveDesignationResponse;
import com.coder.designation.service.DesignationService;

import java.util.List;
import java.util.NoSuchElementException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/designation_service")
@RequiredArgsConstructor
public class DesignationController {

    @Autowired
    private final DesignationService designationService;

    // get designation by id
    @GetMapping("/single/{prefix}/{year}/{code}")
    public ResponseEntity<?> getSingleDesignation(
            @PathVariable String prefix,
            @PathVariable String year,
            @PathVariable String code
    ) {
        try {
            // पूरा ID reconstruct कर लो
            String designationId = prefix + "/" + year + "/" + code;

            // The service reports an unknown id by throwing NoSuchElementException, which is
            // caught below and returned as a 404.
            Designation designation = designationService.getSingleDesignation(designationId);
            return ResponseEntity.ok(designation);

        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }


    // fetch all data from the table
    @GetMapping("/fetch-all-designation")
    public ResponseEntity<List<Designation>> fetchAllRecords() {
        try {
            List<Designation> result = designationService.fetchAllDesignation();
            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (NoSuchElementException e) {
            // The declared body type is a list, so this 404 carries no message text.
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    // fetch all data from the table with corresponding login_id
    @GetMapping("/fetchAllDesignation/{prefix}/{year}/{code}")
    public ResponseEntity<List<Designation>> getAllDesignationByLoginId(
            @PathVariable String prefix,
            @PathVariable String year,
            @PathVariable String code
    ) {
        try {
            // Login ids are rebuilt the same way, so they share the three-segment shape of
            // designation ids.
            String loginId = prefix + "/" + year + "/" + code;

            List<Designation> result =
                    designationService.getAllDesignationByLoginId(loginId);

            return new ResponseEntity<>(result, HttpStatus.OK);

        } catch (NoSuchElementException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }


    // store all data in the designation Info table
    @PostMapping("/saveAll")
    public ResponseEntity<SaveDesignationResponse> saveAllRecords(@RequestBody List<Designation> designationList) {
        // There is no exception mapping here; the service's response, holding both the stored
        // records and the duplicate messages, is returned with 200.
        SaveDesignationResponse result = designationService.saveAllDesignation(designationList);

        return ResponseEntity.ok(result);
    }

    // update the existing records in the designation Info table
    @PutMapping("/update/{prefix}/{year}/{code}")
    public ResponseEntity<?> updateRecords(
            @PathVariable String prefix,
            @PathVariable String year,
            @PathVariable String code,
            @RequestBody Designation designation
    ) {
        try {
            // पूरा designationId rebuild
            String designationId = prefix + "/" + year + "/" + code;

            // The path id chooses the record; the body supplies the new field values, and the
            // service returns the stored result.
            Designation updated = designationService.update(designationId, designation);

            return ResponseEntity.ok(updated);

        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        }
    }


    // deleting multiple records at same time
    @PostMapping("/delete-multiple-designation")
    public ResponseEntity<Boolean> deleteMultipleRecords(@RequestBody List<String> designationIds) {
        // Ids come whole in the JSON body, so their slashes need no splitting; the service's
        // boolean is returned with 200 whether it is true or false.
        boolean result = designationService.multipalDelete(designationIds);
        return ResponseEntity.ok(result);
    }

    @PostMapping("/import-designation")
    public ResponseEntity<?> importExcel(@RequestParam("file") MultipartFile file) {
        // A missing or zero-length upload is rejected with 400 before the service is called.
        if (file == null || file.isEmpty())
            return ResponseEntity.badRequest().body("File is required");

        try {
            List<Designation> saved = designationService.importFromExcel(file);
            return ResponseEntity.ok(saved);
        } catch (Exception e) {
            // Any failure, checked or unchecked, is printed and answered with 500 and the
            // exception message appended.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Import failed: " + e.getMessage());
        }
    }
}
