# Stand-in for the platform's Python package: kernel-side code of the API node.
