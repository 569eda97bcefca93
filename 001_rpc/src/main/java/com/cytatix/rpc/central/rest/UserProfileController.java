/*
 * Serves the signed-in user's own profile under /api/profile: reading it with role names, changing
 * first and last name by PATCH or PUT, and changing the password after checking the old one. Every
 * handler first takes the username of the authenticated principal through getUserDetails, loads
 * the stored user by it with findByLowerCaseEmail, and answers 404 with an empty JSON object when
 * none is found. The expired flag is worked out from the expiration date for each response instead
 * of being taken from the request.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.Error.ApiError;
import com.cytatix.rpc.central.authentication.Role;
import com.cytatix.rpc.central.authentication.RoleRepository;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.authentication.UserRole;
import com.cytatix.rpc.central.authentication.UserRoleRepository;
import com.cytatix.rpc.central.security.UserDetailsImpl;
import com.cytatix.rpc.central.util.Expired;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * User Profile APIs
 */
@Controller
@RequestMapping("/api")
public class UserProfileController {

	private static final Logger logger = LoggerFactory.getLogger(UserProfileController.class);

	/**
	 * Joined to the class-level /api prefix, this gives the routes /api/profile and
	 * /api/profile/password.
	 */
	private final String endPoint = "/profile";

	// Spring injected repositories.
	private final UserRepository userRepository;
	private final UserRoleRepository userRoleRepository;
	private final RoleRepository roleRepository;

	@Autowired
	public UserProfileController(UserRepository userRepository, UserRoleRepository userRoleRepository,
			RoleRepository roleRepository) {
		this.userRepository = userRepository;
		this.userRoleRepository = userRoleRepository;
		this.roleRepository = roleRepository;
	}

	/**
	 * Fetch User Profile
	 *
	 * @return Rest Response
	 */
	@GetMapping(endPoint)
	public ResponseEntity<?> getUserProfile() {

		// The user is chosen only from the security context, never from a path or body value, so
		// each handler acts on the caller's own record.
		UserDetails userDetails = getUserDetails();
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername());
		if (user == null) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}

		// Set user roles
		List<UserRole> userRoles = userRoleRepository.findByUser(user);
		// With no role rows, the roles field keeps whatever the loaded entity already holds. A row
		// whose role id no longer resolves is skipped, so the list can be shorter than the number
		// of rows.
		if (!userRoles.isEmpty()) {
			List<String> roles = new ArrayList<>();
			for (UserRole userRole : userRoles) {
				Optional<Role> role = roleRepository.findById(userRole.getRole().getId());
				role.ifPresent(value -> roles.add(value.getName()));
			}
			user.setRoles(roles);
		}
		logger.info("User viewed - by {}", user.getEmail());
		// This is set just before returning; nothing is saved in this handler.
		user.setExpired(Expired.isExpired(user.getExpiration()));
		return ResponseEntity.ok(user);
	}

	/**
	 * Update Profile
	 *
	 * @param param Post request user object
	 * @return REST Response with a user object, status code or exception
	 */
	@PatchMapping(endPoint)
	public ResponseEntity<?> patchUserProfile(@RequestBody ProfileParam param) {

		UserDetails userDetails = getUserDetails();
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername());
		if (user == null) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}
		// Names absent from the body keep their stored values.
		if (param.getFirstName() != null) {
			user.setFirstName(param.getFirstName());
		}
		if (param.getLastName() != null) {
			user.setLastName(param.getLastName());
		}
		// The save runs even when both names were absent, writing the record back unchanged.
		userRepository.save(user);

		// This is computed after the save and only shapes the response.
		user.setExpired(Expired.isExpired(user.getExpiration()));
		logger.info("Profile patched by : {}", user.getEmail());
		return ResponseEntity.ok(user);
	}

	/**
	 * Update Profile
	 *
	 * @param param Post request user object
	 * @return REST Response with a user object, status code or exception
	 */
	@PutMapping(endPoint)
	public ResponseEntity<?> updateUserProfile(@RequestBody ProfileParam param) {

		UserDetails userDetails = getUserDetails();
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername());
		if (user == null) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}
		// Unlike the PATCH handler, a name missing from the body is written as null and replaces
		// the stored value.
		user.setFirstName(param.getFirstName());
		user.setLastName(param.getLastName());
		userRepository.save(user);

		user.setExpired(Expired.isExpired(user.getExpiration()));
		logger.info("Profile updated by : {}", user.getEmail());
		return ResponseEntity.ok(user);
	}

	/**
	 * Change User Password
	 *
	 * @param param Post request param object
	 * @return REST Response with a status code or exception
	 */
	@PatchMapping(endPoint + "/password")
	public ResponseEntity<?> changePasswordProfile(
			@RequestBody ChangePasswordParam param) {

		UserDetails userDetails = getUserDetails();
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername());
		if (user == null) {
			return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
		}
		BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
		// BCrypt's matches hashes the given old password with the salt held in the stored hash and
		// compares the results. On a mismatch the handler returns here, before the new password is
		// touched.
		if (!encoder.matches(param.getOldPassword(), user.getPassword())) {
			ApiError apiError = new ApiError(HttpStatus.BAD_REQUEST.value(), "Request is invalid or missing data",
					"Request is invalid or missing data");
			// The error object carries the bad-request code in its body while the HTTP status of
			// the response is 200.
			return ResponseEntity.ok().body(apiError);
		}
		// Each call to encode uses a fresh salt, so the same new password yields a different
		// stored hash every time.
		user.setPassword(encoder.encode(param.getNewPassword()));
		userRepository.save(user);
		user.setExpired(Expired.isExpired(user.getExpiration()));
		logger.info("Password changed by : {}", user.getEmail());
		// Only an empty JSON object is returned, so the password hash is not echoed back.
		return ResponseEntity.ok("{}");
	}

	/**
	 * Profile
	 */
	public static class ProfileParam {
		private String firstName;
		private String lastName;

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}
	}

	/**
	 * Change Password
	 */
	public static class ChangePasswordParam {
		private String oldPassword;
		private String newPassword;

		public String getOldPassword() {
			return oldPassword;
		}

		public void setOldPassword(String oldPassword) {
			this.oldPassword = oldPassword;
		}

		public String getNewPassword() {
			return newPassword;
		}

		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}
	}

	/**
	 * Fetch Logged in user details.
	 *
	 * @return return UserDetails object
	 */
	private UserDetails getUserDetails() {
		// This needs an authenticated request whose principal is a UserDetailsImpl; with any other
		// principal type the cast throws a ClassCastException.
		return (UserDetailsImpl) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	}

}
