/*
 * Spring Data repository for Note rows, fetched one at a time by cable id or in bulk for a list of
 * cable ids.
 */
package com.cytatix.rpc.central.db;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface NoteRepository extends CrudRepository<Note, Long> {

    Note findByCableId(String cableId);

    List<Note> findNotesByCableIdIn(List<String> ids);


}
