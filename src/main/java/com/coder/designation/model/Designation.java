/*
 * Maps one row of designation_info, keyed by a string designationId; Lombok generates accessors,
 * equals, hashCode and both constructors.
 */
package com.coder.designation.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "designation_info")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Designation {

    /**
     * No generator is declared, so the caller must set the id.
     */
    @Id
    private String designationId;

    private String designationName;
    private LocalDate createdDate;
    private String loginId;
    private String status;
}
