/*
 * Integration tests that drive the designation HTTP endpoints through MockMvc against an in-memory
 * H2 database, and check both the JSON or text replies and what ends up in the repository. Each
 * test starts from an empty table, seeds rows directly with store, then calls an endpoint. Ids
 * have the form "DES/<current year>/<number>", and several tests expect new numbers to continue
 * after the highest stored one, including past three digits. The sheet helper builds an Excel
 * upload in memory for the import tests, and one test calls the service from two threads at once.
 */
package com.coder.designation.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.coder.designation.model.Designation;
import com.coder.designation.model.SaveDesignationResponse;
import com.coder.designation.repository.DesignationRepository;
import com.coder.designation.service.DesignationService;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The named H2 database with DB_CLOSE_DELAY=-1 stays open for the life of the JVM, so the Spring
 * context and every test share one database. Disabling the Eureka client lets the context start
 * without a discovery server.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:designation;DB_CLOSE_DELAY=-1",
        "spring.datasource.username=sa",
        "spring.datasource.password=",
        "eureka.client.enabled=false"
})
@AutoConfigureMockMvc
class DesignationControllerTest {

    private static final String BASE = "/designation_service";
    // Read from the clock when the test instance is created, so the expected ids match the current
    // year rather than the fixed 2026 used for created dates and login ids.
    private final String year = String.valueOf(Year.now().getValue());

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private DesignationRepository repository;

    @Autowired
    private DesignationService service;

    @BeforeEach
    void clean() {
        // The shared database keeps rows between tests, so without this the exact counts such as
        // 5, 80 and zero would include rows left by earlier tests.
        repository.deleteAll();
    }

    // Saves through the repository, so no id is generated and the caller picks the number as text:
    // "007" keeps its padding and "1000" gives a four-digit id. In 2026, store("001", ...) saves
    // "DES/2026/001", created on 2026-01-05 with status Active.
    private Designation store(String number, String name, String loginId) {
        return repository.save(new Designation("DES/" + year + "/" + number, name,
                LocalDate.of(2026, 1, 5), loginId, "Active"));
    }

    private ResultActions saveAll(String json) throws Exception {
        return mockMvc.perform(post(BASE + "/saveAll").contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void saveAllNumbersNewEntriesAndReportsDuplicates() throws Exception {
        // All three entries share one login id. Manager and Clerk are expected to get 001 and 002,
        // and the second Clerk is reported in dublicateMessages instead of saved, so names are
        // expected to be checked within a single batch.
        saveAll("""
                [{"designationName":"Manager","loginId":"EMP/2026/001","status":"Active"},
                 {"designationName":"Clerk","loginId":"EMP/2026/001","status":"Active"},
                 {"designationName":"Clerk","loginId":"EMP/2026/001","status":"Active"}]""")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.saveDesignation", hasSize(2)))
                .andExpect(jsonPath("$.saveDesignation[0].designationId").value("DES/" + year + "/001"))
                .andExpect(jsonPath("$.saveDesignation[1].designationId").value("DES/" + year + "/002"))
                .andExpect(jsonPath("$.dublicateMessages[0]").value("Already create the Clerk Designation."));
        // With 999 and 1000 stored, the expected next number 1001 requires the highest number to
        // be found numerically, since as text "999" sorts after "1000".
        store("999", "Nine", "EMP/2026/009");
        store("1000", "Thousand", "EMP/2026/010");

        // Manager was saved by the first batch, so only Driver is stored, taking 1001.
        saveAll("""
                [{"designationName":"Manager","loginId":"EMP/2026/001","status":"Active"},
                 {"designationName":"Driver","loginId":"EMP/2026/001","status":"Active"}]""")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.saveDesignation", hasSize(1)))
                .andExpect(jsonPath("$.saveDesignation[0].designationId").value("DES/" + year + "/1001"))
                .andExpect(jsonPath("$.dublicateMessages[0]").value("Already create the Manager Designation."));
        // Manager, Clerk, Nine, Thousand and Driver.
        assertThat(repository.count()).isEqualTo(5);
    }

    @Test
    void concurrentSavesKeepEveryEntry() throws Exception {
        // Two threads each save 40 distinct names (A0 to A39 and B0 to B39) with a null id and
        // date. A total of 80 rows shows that no entry overwrote another through a repeated id.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Callable<SaveDesignationResponse>> saves = Stream.of("A", "B")
                .map(name -> (Callable<SaveDesignationResponse>) () -> service.saveAllDesignation(IntStream.range(0, 40)
                        .mapToObj(i -> new Designation(null, name + i, null, "EMP/2026/001", "Active")).toList()))
                .toList();
        // invokeAll waits for both tasks. get rethrows any exception from a task as an
        // ExecutionException, so a failed save fails the test.
        for (Future<SaveDesignationResponse> save : pool.invokeAll(saves)) {
            save.get();
        }
        pool.shutdown();
        assertThat(repository.count()).isEqualTo(80);
    }

    @Test
    void singleReturnsStoredOneOrNotFound() throws Exception {
        store("001", "Manager", "EMP/2026/001");

        // The id contains slashes and is placed in the path as-is, so the endpoint has to accept
        // an id spread over several path segments. The created date is expected back as ISO text.
        mockMvc.perform(get(BASE + "/single/DES/" + year + "/001"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.designationName").value("Manager"))
                .andExpect(jsonPath("$.createdDate").value("2026-01-05"));
        // An unknown id gives 404 with a plain-text message, not JSON.
        mockMvc.perform(get(BASE + "/single/DES/" + year + "/999"))
                .andExpect(status().isNotFound())
                .andExpect(content().string("Designation Records Do Not Exist!"));
    }

    @Test
    void fetchAllReturnsEveryRow() throws Exception {
        store("001", "Manager", "EMP/2026/001");
        store("002", "Clerk", "EMP/2026/002");

        // The reply order is not fixed, so only the set of names is checked.
        mockMvc.perform(get(BASE + "/fetch-all-designation"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].designationName", containsInAnyOrder("Manager", "Clerk")));
    }

    @Test
    void fetchByLoginIdReturnsOnlyThatLogin() throws Exception {
        store("001", "Manager", "EMP/2026/001");
        store("002", "Clerk", "EMP/2026/002");
        store("003", "Driver", "EMP/2026/001");

        // The login id also carries slashes in the path. Clerk belongs to another login and must
        // be left out.
        mockMvc.perform(get(BASE + "/fetchAllDesignation/EMP/2026/001"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].designationName", containsInAnyOrder("Manager", "Driver")));
    }

    @Test
    void updateChangesAllFieldsOrNotFound() throws Exception {
        store("001", "Manager", "EMP/2026/001");
        // The body has no id, so the row to change comes only from the path.
        String body = """
                {"designationName":"Director","createdDate":"2026-03-04","loginId":"EMP/2026/002","status":"Inactive"}""";

        mockMvc.perform(put(BASE + "/update/DES/" + year + "/001").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());
        // Optional contains compares with equals, so name, date, login id and status must all have
        // changed.
        assertThat(repository.findById("DES/" + year + "/001")).contains(new Designation("DES/" + year + "/001",
                "Director", LocalDate.of(2026, 3, 4), "EMP/2026/002", "Inactive"));

        mockMvc.perform(put(BASE + "/update/DES/" + year + "/999").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isNotFound())
                .andExpect(content().string("Designation Records Do Not Exist!"));
    }

    @Test
    void deleteMultipleRemovesOnlyListedIds() throws Exception {
        store("001", "Manager", "EMP/2026/001");
        store("002", "Clerk", "EMP/2026/001");
        store("003", "Driver", "EMP/2026/001");

        // The body is a JSON array of ids, and the reply body is the literal true.
        mockMvc.perform(post(BASE + "/delete-multiple-designation").contentType(MediaType.APPLICATION_JSON)
                        .content("[\"DES/" + year + "/001\",\"DES/" + year + "/003\"]"))
                .andExpect(status().isOk())
                .andExpect(content().string("true"));
        // Of the three rows, only the one not listed survives.
        assertThat(repository.findAll()).extracting(Designation::getDesignationName).containsExactly("Clerk");
    }

    // Each Object[] becomes one row. A LocalDate becomes a date cell, a String a text cell, and
    // null a created but empty cell. Any other type fails the String cast.
    private static MockMultipartFile sheet(Object[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            CellStyle dateStyle = workbook.createCellStyle();
            // Gives date cells a date format so they are stored and shown as dates rather than
            // bare numbers.
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Cell cell = row.createCell(c);
                    if (rows[r][c] instanceof LocalDate date) {
                        cell.setCellValue(date);
                        cell.setCellStyle(dateStyle);
                    } else if (rows[r][c] != null) {
                        cell.setCellValue((String) rows[r][c]);
                    }
                }
            }
            workbook.write(out);
            // The part name "file" is the multipart parameter the import request sends. The
            // content type is left null.
            return new MockMultipartFile("file", "designations.xlsx", null, out.toByteArray());
        }
    }

    @Test
    void importReadsSheetAndNumbersAfterHighestStoredId() throws Exception {
        // With 007 stored, the import is expected to number its rows 008 and 009.
        store("007", "Manager", "EMP/2026/001");
        // The header spellings differ in case and spacing and are still expected to be read. The
        // third row holds only a space and is expected to be skipped. The Driver date is ISO text
        // rather than a date cell.
        MockMultipartFile file = sheet(
                new Object[] {"DESIGNATION NAME", "createddate", "Login ID", "status"},
                new Object[] {"Clerk", LocalDate.of(2026, 11, 20), "EMP/2026/002", "Active"},
                new Object[] {null, " ", null, null},
                new Object[] {"Driver", "2026-02-01", "EMP/2026/003", "Inactive"});

        mockMvc.perform(multipart(BASE + "/import-designation").file(file))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(2)));
        assertThat(repository.findById("DES/" + year + "/008")).contains(new Designation("DES/" + year + "/008",
                "Clerk", LocalDate.of(2026, 11, 20), "EMP/2026/002", "Active"));
        assertThat(repository.findById("DES/" + year + "/009")).contains(new Designation("DES/" + year + "/009",
                "Driver", LocalDate.of(2026, 2, 1), "EMP/2026/003", "Inactive"));

        // Importing the same file again after seeding 999 and 1000, the first new row is expected
        // to get 1001, as with saveAll.
        store("999", "Nine", "EMP/2026/009");
        store("1000", "Thousand", "EMP/2026/010");
        mockMvc.perform(multipart(BASE + "/import-designation").file(file))
                .andExpect(jsonPath("$[0].designationId").value("DES/" + year + "/1001"));
    }

    @Test
    void importRejectsEmptyFileAndRollsBackOnBadDate() throws Exception {
        // A zero-byte upload is rejected with 400 before any parsing.
        mockMvc.perform(multipart(BASE + "/import-designation")
                        .file(new MockMultipartFile("file", "empty.xlsx", null, new byte[0])))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("File is required"));

        // The second data row has a date that is not ISO text. The 500 reply, together with a
        // count of zero afterwards, shows the valid Clerk row before it is not kept either.
        MockMultipartFile file = sheet(
                new Object[] {"Designation Name", "Created Date", "Login Id", "Status"},
                new Object[] {"Clerk", "2026-11-20", "EMP/2026/002", "Active"},
                new Object[] {"Driver", "20/11/2026", "EMP/2026/003", "Active"});
        mockMvc.perform(multipart(BASE + "/import-designation").file(file))
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(startsWith("Import failed: ")));
        assertThat(repository.count()).isZero();
    }
}
