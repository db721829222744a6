/*
 * Manages designation records through a repository: lookup by id or login id, batch save,
 * field-by-field update, bulk delete and import from an Excel workbook. Batch save and import both
 * assign ids of the form DES/<current year>/NNN, continuing from the highest sequence number the
 * repository reports for that year's prefix. Both methods are synchronized on the service
 * instance, so two calls on the same bean cannot read the same starting number at once. Cell
 * reading is shared by three static helpers that turn any cell into text.
 */
package com.coder.designation.serviceImpl;

import com.coder.designation.model.Designation;
import com.coder.designation.model.SaveDesignationResponse;
import com.coder.designation.repository.DesignationRepository;
import com.coder.designation.service.DesignationService;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class DesignationServiceImpl implements DesignationService {

	/**
	 * Set through the constructor Lombok generates for final fields.
	 */
	@Autowired
	private final DesignationRepository designationRepository;

	@Override
	public Designation getSingleDesignation(String designationId) {

		// Throws NoSuchElementException instead of returning null when the id is unknown.
		Optional<Designation> designationOp = designationRepository.findById(designationId);
		if (designationOp.isEmpty()) {
			throw new NoSuchElementException("Designation Records Do Not Exist!");
		}
		return designationOp.get();
	}

	@Override
	public List<Designation> fetchAllDesignation() {
		return designationRepository.findAll();
	}

	@Override
	public List<Designation> getAllDesignationByLoginId(String loginId) {
		return designationRepository.findAllByLoginId(loginId);
	}

	@Override
	public synchronized SaveDesignationResponse saveAllDesignation(List<Designation> designations) {

		String prefix = "DES";
		int currentYear = Year.now().getValue();

		String idPrefix = prefix + "/" + currentYear + "/";

		List<Designation> saveToDesigantion = new ArrayList<>();

		List<String> dublicateMessages = new ArrayList<>();

		// Page 0 of size 1 limits the result to the single id the repository's prefix query puts
		// first; only its trailing number is used.
		List<String> existingIds = designationRepository.findTopByPrefix(idPrefix, PageRequest.of(0, 1));

		int nextNumber = 1;

		if (!existingIds.isEmpty()) {
			String latestId = existingIds.get(0);
			// An id like "DES/<year>/007" splits into three parts, so nextNumber becomes 8; any
			// other shape or a non-numeric tail leaves it at 1.
			String[] parts = latestId.split("/");
			if (parts.length == 3) {
				try {
					nextNumber = Integer.parseInt(parts[2]) + 1;
				} catch (NumberFormatException e) {
					nextNumber = 1;
				}
			}
		}

		for (Designation d : designations) {

			Optional<Designation> exists = designationRepository.checkDuplicateRecords(d.getDesignationName(),
					d.getLoginId());
			// A record counts as a duplicate if the same name and login id pair is already stored
			// or is earlier in this batch; Objects.equals lets null names or login ids match each
			// other.
			if (exists.isPresent() || saveToDesigantion.stream().anyMatch(s -> Objects.equals(s.getDesignationName(),
					d.getDesignationName()) && Objects.equals(s.getLoginId(), d.getLoginId()))) {
				dublicateMessages.add("Already create the " + d.getDesignationName() + " Designation.");

				// Skipped records take no sequence number, so the saved ids stay consecutive.
				continue; // Skip duplicates
			}

			// %03d pads to three digits, so 8 becomes "008"; from 1000 up the number is simply
			// written wider.
			String formattedNumber = String.format("%03d", nextNumber++);
			d.setDesignationId(idPrefix + formattedNumber);

			saveToDesigantion.add(d);
		}

		List<Designation> saved = designationRepository.saveAll(saveToDesigantion);

		SaveDesignationResponse response = new SaveDesignationResponse();

		response.setSaveDesignation(saved);
		response.setDublicateMessages(dublicateMessages);

		return response;
	}

	@Override
	public Designation update(String designationId, Designation designation) {

		Optional<Designation> designationOp = designationRepository.findById(designationId);

		if (designationOp.isEmpty()) {
			throw new NoSuchElementException("Designation Records Do Not Exist!");
		}

		Designation designationdb = designationOp.get();

		// Only these four fields are copied; the id of the stored entity stays as it was.
		designationdb.setDesignationName(designation.getDesignationName());
		designationdb.setCreatedDate(designation.getCreatedDate());
		designationdb.setLoginId(designation.getLoginId());
		designationdb.setStatus(designation.getStatus());

		// saveAndFlush writes the change to the database right away instead of waiting for the
		// transaction to end.
		return designationRepository.saveAndFlush(designationdb);
	}

	@Override
	public boolean multipalDelete(List<String> designationIds) {
		designationRepository.deleteAllById(designationIds);
		// Returns true whenever deleteAllById returns without throwing.
		return true;
	}

	@Override
	@Transactional
	public synchronized List<Designation> importFromExcel(MultipartFile file) throws Exception {
		List<Designation> saved = new ArrayList<>();

		// The stream and workbook are closed when the block ends, including on early return or
		// exception.
		try (InputStream is = file.getInputStream(); Workbook workbook = new XSSFWorkbook(is)) {
			Sheet sheet = workbook.getSheetAt(0);
			if (sheet == null)
				return saved;

			Iterator<Row> rowIt = sheet.iterator();
			if (!rowIt.hasNext())
				return saved;

			// header -> column index map
			Row header = rowIt.next();
			Map<String, Integer> colIndex = new HashMap<>();
			for (Cell cell : header) {
				// Header text is trimmed and lowercased so lookups ignore case and surrounding
				// spaces; with repeated headers, the rightmost column wins.
				String h = Optional.ofNullable(getCellString(cell)).map(String::trim).map(String::toLowerCase)
						.orElse("");
				if (!h.isEmpty())
					colIndex.put(h, cell.getColumnIndex());
			}

			// compute sequence base for this year's prefix
			String year = String.valueOf(Year.now().getValue());
			// prefix filter: DES/<year>/%
			String prefix = "DES/" + year + "/%";
			// The % suffix makes the prefix a LIKE pattern for every id of the current year.
			String maxId = designationRepository.findMaxDesignationIdByPrefix(prefix);
			int seqStart = 0;
			if (maxId != null && !maxId.isBlank()) {
				String[] parts = maxId.split("/");
				try {
					// Only the last segment is parsed, so "DES/<year>/012" gives 12 and the first
					// imported row gets 013; if it fails to parse, numbering starts at 1.
					seqStart = Integer.parseInt(parts[parts.length - 1]);
				} catch (NumberFormatException ignore) {
				}
			}

			while (rowIt.hasNext()) {
				Row r = rowIt.next();
				if (isRowEmpty(r))
					continue;

				String designationName = getCellValueByHeader(r, colIndex, "Designation Name");
				String designationCreatedDate = getCellValueByHeader(r, colIndex, "Created Date");
				if (designationCreatedDate == null) {
					// Accepts either header spelling for the date column.
					designationCreatedDate = getCellValueByHeader(r, colIndex, "CreatedDate");
				}
				String loginId = getCellValueByHeader(r, colIndex, "Login Id");
				String status = getCellValueByHeader(r, colIndex, "Status");

				// Skip invalid rows
				if (designationName == null || designationName.isBlank())
					continue;
				// Rows without a designation name are skipped before this point and use no number.
				seqStart++;
				String newDesignationId = String.format("DES/%s/%03d", year, seqStart);
				Designation e = new Designation();
				e.setDesignationId(newDesignationId);
				e.setDesignationName(designationName);
				// LocalDate.parse expects yyyy-MM-dd text, which is what getCellString returns for
				// date-formatted cells.
				e.setCreatedDate(LocalDate.parse(designationCreatedDate));
				e.setLoginId(loginId);
				e.setStatus(status);
				// Each row is saved on its own, inside the single transaction of this method.
				saved.add(designationRepository.save(e));
			}
		}

		return saved;
	}

	// ---- Helpers ----
	private static String getCellValueByHeader(Row row, Map<String, Integer> map, String headerName) {
		// Lowercased to match the keys built from the header row, so "Login Id" finds the header
		// "login id".
		Integer idx = map.get(headerName.toLowerCase());
		if (idx == null)
			return null;
		return getCellString(row.getCell(idx));
	}

	private static String getCellString(Cell cell) {

		if (cell == null)
			return null;

		switch (cell.getCellType()) {

		case STRING:
			return cell.getStringCellValue();

		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// Excel stores dates as numbers; a date format on the cell turns the value into an
				// ISO date string with the time dropped.
				return cell.getLocalDateTimeCellValue().toLocalDate().toString(); // yyyy-MM-dd
			} else {
				double d = cell.getNumericCellValue();
				// Whole numbers lose the ".0", so 5.0 gives "5" while 2.5 stays "2.5".
				return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
			}

		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());

		case FORMULA:
			try {
				// Returns the cached string result of a formula, falling back to its numeric
				// result when the string read throws.
				return cell.getStringCellValue();
			} catch (Exception ex) {
				return String.valueOf(cell.getNumericCellValue());
			}

		default:
			// Blank, error and other cell types count as having no value.
			return null;
		}
	}

	private static boolean isRowEmpty(Row row) {
		// Iterating a row visits only cells that exist, so a row holding only whitespace or blank
		// cells counts as empty.
		for (Cell c : row) {
			String s = getCellString(c);
			if (s != null && !s.trim().isEmpty())
				return false;
		}
		return true;
	}

}
