/*
 * Plain CRUD access to TempImplied rows by their Long id.
 */
package com.cytatix.rpc.central.tempdb;

import org.springframework.data.repository.CrudRepository;

public interface TempImpliedRepository extends CrudRepository<TempImplied, Long> {
}
