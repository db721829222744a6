/*
 * Spring Data JPA repository for designations keyed by string id, adding lookups for the highest
 * id under a prefix and for name-and-login matches.
 */
package com.coder.designation.repository;

import com.coder.designation.model.Designation;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DesignationRepository extends JpaRepository<Designation, String> {
    /**
     * Sorting by length before text puts D/10 ahead of D/9, so the first row has the largest
     * numeric suffix; a one-element Pageable returns just that id.
     */
    @Query("""
        SELECT d.designationId
        FROM Designation d
        WHERE d.designationId LIKE CONCAT(:prefix, '%')
        ORDER BY LENGTH(d.designationId) DESC, d.designationId DESC
    """)
    List<String> findTopByPrefix(@Param("prefix") String prefix, Pageable pageable);


    /**
     * Native form of the same lookup; prefix is bound straight into LIKE, so the caller must
     * append the % wildcard.
     */
    @Query(value = "SELECT designation_id FROM designation_info WHERE designation_id LIKE :prefix ORDER BY LENGTH(designation_id) DESC, designation_id DESC LIMIT 1", nativeQuery = true)
    String findMaxDesignationIdByPrefix(@Param("prefix") String prefix);

    List<Designation> findAllByLoginId(String loginId);

    @Query("""
        SELECT d FROM Designation d
        WHERE d.designationName = :designationName
        AND d.loginId = :loginId
    """)
    Optional<Designation> checkDuplicateRecords(
            @Param("designationName") String designationName,
            @Param("loginId") String loginId
    );

}
