/*
 * Shows a member as its first name followed by its user id in brackets. Text converts back by
 * matching each member of org()'s filterable member list on user id against what extractId
 * returns, so names play no part in the lookup.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.Member;

import javafx.util.StringConverter;

public class MemberStringConverter
        extends StringConverter<Member> implements Converter {

    @Override
    public String toString(Member member) {
        return member != null
                ? String.format("%s [%s]",
                member.getFirstName(),
                member.getUserId()) : null;
    }

    @Override
    public Member fromString(String s) {
        return org().getFilterableMemberList().stream()
                .filter(c -> c.getUserId().equals(extractId(s)))
                .findFirst().orElse(null);
    }
}
