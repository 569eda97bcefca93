package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.authentication.Role;
import com.cytatix.rpc.central.authentication.RoleRepository;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.authentication.UserRole;
import com.cytatix.rpc.central.authentication.UserRoleRepository;
import com.cytatix.rpc.central.param.UserParam;
import com.cytatix.rpc.central.util.Expired;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * User Controller APIs
 */
@Controller
@RequestMapping("/api")
public class UserController {

	private static final Logger logger = LoggerFactory.getLogger(UserController.class);

	// Users endpoint.
	private final String endPoint = "/users";

	// Spring injected repositories.
	private final UserRepository userRepository;
	private final UserRoleRepository userRoleRepository;
	private final RoleRepository roleRepository;

	@Autowired
	public UserController(UserRepository userRepository, UserRoleRepository userRoleRepository,
						  RoleRepository roleRepository) {
		this.userRepository = userRepository;
		this.roleRepository = roleRepository;
		this.userRoleRepository = userRoleRepository;
	}

	/**
	 * Get All Users
	 *
	 * @return REST Response with a list of user objects
	 */
	@GetMapping(endPoint)
	public ResponseEntity<?> getUsers() {
		// getAllUsers already fills roles and the expired flag for every user, so this loop
		// recomputes the same flag once more per user.
		List<User> users = getAllUsers();
		for (User user : users) {
			user.setExpired(Expired.isExpired(user.getExpiration()));
		}

		logger.info("All Users viewed - by {}", SecurityContextHolder.getContext().getAuthentication().getName());
		return ResponseEntity.ok(users);
	}

	/**
	 * Create User
	 *
	 * @param userParam Post request user object
	 * @return REST Response with a user object, status code or exception
	 */
	@PostMapping(endPoint)
	public ResponseEntity<?> createUser(@RequestBody UserParam userParam) {

		User user = new User();
		// A new encoder is built per request with default settings, and BCrypt salts each hash, so
		// equal passwords never store equal hashes.
		BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
		String password = encoder.encode(userParam.getPassword());
		user.setPassword(password);
		// The UUID is generated here and never taken from the request, so clients cannot choose
		// it.
		user.setUuid(UUID.randomUUID());
		user.setEmail(userParam.getEmail());
		user.setFirstName(userParam.getFirstName());
		user.setLastName(userParam.getLastName());
		user.setExpiration(userParam.getExpiration());
		user.setEnabled(userParam.isEnabled());
		user.setLocked(userParam.isLocked());
		// Role names are copied unchecked; saveNewUser validates them before anything is written.
		user.setRoles(userParam.getRoles());
		user.setExpired(Expired.isExpired(user.getExpiration()));

		// saveNewUser throws when a role name is unknown, and that surfaces here as a 500 with the
		// exception message as body.
		try {
			saveNewUser(user);
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ex.getMessage());
		}
		logger.info("User created: {} - by {}", user.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
		return ResponseEntity.ok(user);
	}

	/**
	 * Delete User
	 *
	 * @param id User Id
	 * @return Response with code
	 */
	@DeleteMapping(endPoint + "/{id}")
	public ResponseEntity<?> deleteUser(@PathVariable(value = "id") Long id) {

		// A missing id answers 404 with an empty JSON object, the same shape the success case
		// returns.
		Optional<User> optional = userRepository.findById(id);
		if (optional.isPresent()) {
			User user = optional.get();
			// Delete UserRole first in the relationship table
			userRoleRepository.deleteByUser(user);
			// Delete User
			userRepository.delete(user);
			// Log
			logger.info("User deleted: {} - by {}", user.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
			return ResponseEntity.ok("{}");
		}
		return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
	}

	/**
	 * Delete Users By Ids
	 *
	 * @param param JSON contains user IDs to delete
	 * @return Response
	 */
	@PostMapping(endPoint + "/delete")
	public ResponseEntity<?> deleteByUserIds(@RequestBody BatchDeleteParam param) {

		// Ids that match no user are silently skipped; a null id list is passed straight to
		// findAllById.
		List<User> users = (List<User>) userRepository.findAllById(param.getIds());
		// Join rows are removed before their users so no UserRole is left pointing at a deleted
		// user.
		for (User user : users) {
			// Delete UserRoles first in the relationship table
			userRoleRepository.deleteByUser(user);
		}
		userRepository.deleteAll(users);
		logger.info("Batch of users deleted - by {}", SecurityContextHolder.getContext().getAuthentication().getName());
		return ResponseEntity.ok("{}");
	}

	/**
	 * Get User
	 *
	 * @param id User Id
	 * @return Response
	 */
	@GetMapping(endPoint + "/{id}")
	public ResponseEntity<?> getUser(
			@PathVariable(value = "id") Long id) {

		Optional<User> optional = userRepository.findById(id);
		if (optional.isPresent()) {
			User user = optional.get();
			// Set user roles
			List<UserRole> userRoles = userRoleRepository.findByUser(user);
			// With no role rows, the roles held on the loaded entity are returned unchanged.
			if (!userRoles.isEmpty()) {
				List<String> roles = new ArrayList<>();
				for (UserRole userRole : userRoles) {
					// A role row whose role no longer resolves is skipped, so the list can be
					// shorter than the join rows.
					Optional<Role> role = roleRepository.findById(userRole.getRole().getId());
					role.ifPresent(value -> roles.add(value.getName()));
				}
				user.setRoles(roles);
			}
			logger.info("User viewed: {} - by {}", user.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
			user.setExpired(Expired.isExpired(user.getExpiration()));
			return ResponseEntity.ok(user);
		}
		return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
	}

	/**
	 * Update User Password
	 *
	 * @param id     User Id
	 * @param passwd Posted password JSON
	 * @return Rest response
	 */
	@PatchMapping(endPoint + "/{id}/password")
	public ResponseEntity<?> patchUser(
			@PathVariable(value = "id") Long id,
			@RequestBody UserController.Passwd passwd) {

		Optional<User> optional = userRepository.findById(id);
		if (optional.isPresent()) {
			User user = optional.get();
			BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
			// Sets a new hash without checking the old password; the profile endpoint is the one
			// that verifies it.
			user.setPassword(encoder.encode(passwd.getNewPassword()));
			userRepository.save(user);
			logger.info("User {} password changed - by {}", user.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
			return ResponseEntity.ok("{}");
		}
		return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
	}

	/**
	 * Update User Except Password and Expiration
	 *
	 * @param id        User Id
	 * @param patchUser Posted user json
	 * @return Rest response
	 */
	@PatchMapping(endPoint + "/{id}")
	public ResponseEntity<?> patchUser(
			@PathVariable(value = "id") Long id,
			@RequestBody UserController.PatchUser patchUser) {

		// Validate roles
		List<String> roles = patchUser.getRoles();
		// Unknown role names reject the whole request with 404 before the user is looked up, so
		// nothing is changed.
		if (roles != null && !roles.isEmpty() && !isRolesValid(roles)) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}

		Optional<User> optional = userRepository.findById(id);
		if (optional.isPresent()) {
			User dbUser = optional.get();

			// A body without the enabled flag or the roles leaves that field as it is.
			if (patchUser.getEnabled() != null) {
				dbUser.setEnabled(patchUser.getEnabled());
			}
			userRepository.save(dbUser);
			// A body with an empty roles list removes every role the user has, since updateRoles
			// then deletes all existing rows.
			if (roles != null) {
				updateRoles(dbUser, roles);
			}
			List<String> userRoles = getUserRoles(dbUser);
			dbUser.setRoles(userRoles);
			logger.info("User password changed: {} - by {}", dbUser.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
			dbUser.setExpired(Expired.isExpired(dbUser.getExpiration()));
			return ResponseEntity.ok(dbUser);
		}
		return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
	}

	/**
	 * Update User
	 *
	 * @param id   User Id
	 * @param user Posted user json
	 * @return Rest response
	 */
	@PutMapping(endPoint + "/{id}")
	public ResponseEntity<?> updateUser(
			@PathVariable(value = "id") Long id,
			@RequestBody User user) {

		// Validate roles
		List<String> roles = user.getRoles();
		// Role names are checked up front so a bad name leaves the user and its roles untouched.
		if (roles != null && !roles.isEmpty() && !isRolesValid(roles)) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}

		Optional<User> optional = userRepository.findById(id);
		if (optional.isPresent()) {
			User dbUser = optional.get();

			dbUser.setFirstName(user.getFirstName());
			dbUser.setLastName(user.getLastName());
			dbUser.setEmail(user.getEmail());
			// Every field is replaced, so any field left out of the body is overwritten with its
			// default.
			dbUser.setExpiration(user.getExpiration());
			dbUser.setEnabled(user.isEnabled());
			dbUser.setLocked(user.isLocked());
			dbUser.setExpired(Expired.isExpired(dbUser.getExpiration()));

			userRepository.save(dbUser);
			// The user is saved before its roles change, so a failure in updateRoles leaves the
			// field updates stored.
			updateRoles(dbUser, roles);
			List<String> userRoles = getUserRoles(dbUser);
			dbUser.setRoles(userRoles);
			logger.info("User updated: {} - by {}", dbUser.getEmail(), SecurityContextHolder.getContext().getAuthentication().getName());
			return ResponseEntity.ok(dbUser);
		}
		return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
	}

	/**
	 * Wrapper Wrap a list of Ids for batch operations
	 */
	public static class BatchDeleteParam {
		/**
		 * Carried in the request body but not read by deleteByUserIds.
		 */
		private String type;
		private List<Long> ids;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public List<Long> getIds() {
			return ids;
		}

		public void setIds(List<Long> ids) {
			this.ids = ids;
		}
	}

	/**
	 * Password
	 */
	public static class Passwd {
		// New User Password
		String newPassword;

		public String getNewPassword() {
			return newPassword;
		}

		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}
	}

	/**
	 * User (used in update user)
	 */
	public static class PatchUser {
		// User enabled flag
		private Boolean enabled;
		// User roles
		private List<String> roles;

		public Boolean getEnabled() {
			return enabled;
		}

		public void setEnabled(Boolean enabled) {
			this.enabled = enabled;
		}

		public List<String> getRoles() {
			return roles;
		}

		public void setRoles(List<String> roles) {
			this.roles = roles;
		}
	}

	/**
	 * Get All Users With Expired set
	 *
	 * @return List of user
	 */
	private List<User> getAllUsers() {
		// Get all users
		List<User> users = (List<User>) userRepository.findAll();
		// Add User Roles
		for (User u : users) {
			// Costs one role-row query plus one role lookup per role for every user.
			List<String> roles = getUserRoles(u);
			u.setExpired(Expired.isExpired(u.getExpiration()));
			u.setRoles(roles);
		}
		return users;
	}

	/**
	 * Get User Role Names
	 *
	 * @param user User object
	 * @return List of Role names
	 */
	private List<String> getUserRoles(User user) {
		// Find roles of the user
		List<UserRole> userRoles = userRoleRepository.findByUser(user);
		List<String> roles = new ArrayList<>();
		for (UserRole ur : userRoles) {
			Optional<Role> role = roleRepository.findById(ur.getRole().getId());
			role.ifPresent(value -> roles.add(value.getName()));
		}
		return roles;
	}

	/**
	 * Save new user
	 *
	 * @param user a user obj created base post json
	 */
	protected void saveNewUser(User user) {
		List<String> roles = user.getRoles();
		// A null roles list fails here with a NullPointerException; an empty one creates a user
		// with no roles.
		if (!roles.isEmpty() && !isRolesValid(roles)) {
			throw new RuntimeException("Role not found");
		}
		// Save user
		user.setDateCreated(new Date());
		// The expired flag is forced false before saving whatever expiration was given.
		user.setExpired(false);
		userRepository.save(user);
		// Add new role in a relationship table
		for (String role : roles) {
			// findByName runs again here after validation, so each role is looked up twice.
			Role r = roleRepository.findByName(role);
			UserRole userRole = new UserRole();
			userRole.setUser(user);
			userRole.setRole(r);
			userRoleRepository.save(userRole);
		}
	}

	/**
	 * Validate roles
	 *
	 * @param roles List of roles
	 * @return true if roles is valid
	 */
	private boolean isRolesValid(List<String> roles) {
		for (String role : roles) {
			Role r = roleRepository.findByName(role);
			if (r == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Update User Roles
	 *
	 * @param user  User
	 * @param roles Role names
	 */
	private void updateRoles(User user, List<String> roles) {

		// Get user's existing roles
		List<UserRole> dbRoles = userRoleRepository.findByUser(user);
		// Keyed by role id, so each existing role appears once; whatever is left in the map after
		// the loop is removed.
		Map<Long, UserRole> dbRoleMap = new HashMap<>();
		for (UserRole ur : dbRoles) {
			dbRoleMap.put(ur.getRole().getId(), ur);
		}

		// Add new roles
		if (roles != null && !roles.isEmpty()) {
			for (String role : roles) {
				Role r = roleRepository.findByName(role);
				if (r == null) {
					// Unknown names are skipped here, since callers already rejected them before
					// this point.
					continue;
				}
				UserRole userRole = dbRoleMap.get(r.getId());
				if (userRole == null) {
					userRole = new UserRole();
					userRole.setUser(user);
					userRole.setRole(r);
					userRoleRepository.save(userRole);
				} else {
					// Remove existing roles from the dbRoleMap
					dbRoleMap.remove(r.getId());
				}
			}
		}

		// Delete user roles that are not in the list
		if (!dbRoleMap.isEmpty()) {
			userRoleRepository.deleteAll(dbRoleMap.values());
		}
	}

}
