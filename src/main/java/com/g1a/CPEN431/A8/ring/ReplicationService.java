package com.g1a.CPEN431.A8.ring;

public class ReplicationService {

	public ReplicationService() {
		throw new UnsupportedOperationException();
	}

	public void start() {
		throw new UnsupportedOperationException();
	}

	private void copyKeys() {
		throw new UnsupportedOperationException();
	}

}
