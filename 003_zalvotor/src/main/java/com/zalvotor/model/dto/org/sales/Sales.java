/*
 * Organization-scoped DTO reporting DTOType.SALES whose only own state is a year, kept as a
 * nullable Integer.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class Sales extends OrganizationObject {

    private Integer year;

    @Override
    public DTOType getType() {
        return DTOType.SALES;
    }
}
